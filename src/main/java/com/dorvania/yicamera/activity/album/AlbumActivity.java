/*
 * Hosts the album screen: a spinner switches between photo, video and, depending on which devices
 * are online, panoramic and timelapse fragments shown in one frame. The fragments array and the
 * typeData name list are built together and share the same indexes, and currentIndex points into
 * both. Edit mode adds a bottom action bar to mAlbumLayout and puts the current fragment into
 * selection mode; the fragments report selections back through updateSelectionCount. exitEditState
 * must run before currentIndex changes so the tab being left is the one reset.
 */
package com.dorvania.yicamera.activity.album;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.PanoramicFragment;
import com.dorvania.yicamera.fragment.PhotoFragment;
import com.dorvania.yicamera.fragment.TimelapsedFragment;
import com.dorvania.yicamera.fragment.VideoFragment;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;

import java.util.ArrayList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.SpinnerTextFormatter;

@Route(path = "/system/album")
public class AlbumActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Index into both fragments and typeData. Positions 0 and 1 are always photo and video;
     * position 2 may be panoramic or timelapse.
     */
    private int currentIndex;
    private ViewGroup mAlbumLayout;
    private View mLpAlbum;
    private View mEditAlbum;
    private View mLpAlbumDelete;
    private ImageView share;
    private ImageView delete;
    private NiceSpinner typeSpinner;
    /**
     * Display names of the tabs, in the same order as fragments; also the spinner's data source.
     */
    private List<String> typeData = new ArrayList<>(4);
    private Fragment[] fragments;
    private PhotoFragment photoFragment;
    private VideoFragment videoFragment;
    private PanoramicFragment panoramicFragment;
    private TimelapsedFragment timelapsedFragment;
    private View mLpMessageDelete;
    private TextView deleteText;
    private TextView maskeReadText;
    private TextView titleTextView;
    /**
     * Mirrors the "select all" toggle; cleared by exitEditState and kept in step by
     * updateSelectionCount.
     */
    private boolean isSelectedAll;
    private String[] albumTypeArray;
    /**
     * Length in characters, not pixels, of the longest tab name; the spinner formatter uses it to
     * center the selected text.
     */
    private int maxWidth = 0;

    private void switchAllChoose() {
        // Flips the toggle first, so each tap alternates between selecting everything and
        // selecting nothing.
        isSelectedAll = !isSelectedAll;
        if (isSelectedAll) {
            ((TextView) findView(com.dorvania.yicamera.yilife.R.id.albumAllChoose)).setText(R.string.alert_select_none);
            titleTextView.setText(R.string.alert_selecte_allSelected);
        } else {
            ((TextView) findView(com.dorvania.yicamera.yilife.R.id.albumAllChoose)).setText(R.string.alert_select_all);
            titleTextView.setText(R.string.alert_select_all);

        }
        // The action buttons are only usable while everything is selected; after "select none"
        // they are disabled again.
        share.setEnabled(isSelectedAll);
        delete.setEnabled(isSelectedAll);
        maskeReadText.setEnabled(isSelectedAll);
        deleteText.setEnabled(isSelectedAll);
        if (currentIndex == 0) {
            photoFragment.selectAll(isSelectedAll);
        }else if (currentIndex == 1){
            videoFragment.selectAll(isSelectedAll);
        } else {
            // Index 2 alone cannot tell the tabs apart, so the tab name is compared with the
            // panoramic entry of the type array.
            if (typeData.get(currentIndex).equals(albumTypeArray[2])) {  //全景
                panoramicFragment.selectAll(isSelectedAll);
            } else {   //延时
                timelapsedFragment.selectAll(isSelectedAll);
            }
        }
    }

    private void switchFragment(int index) {
        // Keeps the spinner in step when the switch comes from code, such as onCreate, rather than
        // from the spinner.
        typeSpinner.setSelectedIndex(index);
        // Must run before currentIndex is reassigned, because exitEditState resets whichever
        // fragment currentIndex still points at.
        exitEditState();
        currentIndex = index;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        //清除显示的fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Hides every fragment the manager holds, so only the target is visible after commit.
        for (Fragment f : fragments) {
            ft.hide(f);
        }
        Fragment fragment = this.fragments[index];
        // Fragments are added on their first visit and only shown and hidden after that, so their
        // state survives tab switches.
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.add(R.id.albumFrame, fragment);
        }
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.dorvania.yicamera.yilife.R.id.albumCancel:
                exitEditState();
                break;
            case com.dorvania.yicamera.yilife.R.id.albumAllChoose:
                switchAllChoose();
                break;
            case com.dorvania.yicamera.yilife.R.id.imageEdit:
                enterEditState();

                break;
            case com.dorvania.yicamera.yilife.R.id.imageBack:
                finish();
                break;
            // The album bar's delete icon and the message bar's delete text share one confirmation
            // flow.
            case R.id.albumDelete:
            case R.id.alertDeleteText:
                startDelete();
                break;
            case R.id.albumShare:
                startShare();
                break;
            case R.id.alertReadText:
                markHasRead();
                break;

        }
    }

    private void startDelete() {
        String deleteMsg = getString(R.string.album_delete_photo);
        // The message depends only on the index. Every tab beyond video gets the message wording,
        // whether it holds the panoramic or the timelapse tab.
        if (currentIndex == 1) {
            deleteMsg = getString(R.string.album_delete_video);
        }
        else if(currentIndex >= 2){
            deleteMsg = getString(R.string.alert_hint_deleteMessage);
        }
        getHelper().showConfirmDialog(deleteMsg, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                // Runs only when the right dialog button is pressed; the left button does nothing
                // and keeps edit mode.
                if (currentIndex == 0) {
                    photoFragment.deleteSelectedPhotos();
                    getHelper().showMessage(R.string.cameraSetting_delete_hint_succeed);
                    exitEditState();
                }else if (currentIndex == 1){
                    videoFragment.deleteSelected();
                    getHelper().showMessage(R.string.cameraSetting_delete_hint_succeed);
                    exitEditState();
                } else {
                    // Same name test as in switchAllChoose, to tell panoramic from timelapse at
                    // index 2.
                    if (typeData.get(currentIndex).equals(albumTypeArray[2])) {  //全景
                        panoramicFragment.deleteSelected();
                        getHelper().showMessage(R.string.cameraSetting_delete_hint_succeed);
                        exitEditState();
                    } else {   //延时
                        timelapsedFragment.deleteSelected();
                    }
                }
            }
        });
    }

    private void initFragments() {
        // The type array is read by position: 0 photo, 1 video, 2 panoramic, 3 timelapse.
        albumTypeArray = getResources().getStringArray(R.array.array_album_type);
        List<Fragment> fragmentList = new ArrayList<>(4);
        photoFragment = new PhotoFragment();
        videoFragment = new VideoFragment();
        fragmentList.add(photoFragment);
        fragmentList.add(videoFragment);
        typeData.add(albumTypeArray[0]);
        typeData.add(albumTypeArray[1]);
        // Optional tabs are appended in a fixed order, so with only an online device the timelapse
        // tab gets index 2; with both it gets index 3.
        if (DeviceManager.getDeviceManager().hasOnlineSharedDevice()) {
            panoramicFragment = new PanoramicFragment();
            fragmentList.add(panoramicFragment);
            typeData.add(albumTypeArray[2]);
        }
        if (DeviceManager.getDeviceManager().hasOnlineDevice()) {
            timelapsedFragment = new TimelapsedFragment();
            fragmentList.add(timelapsedFragment);
            typeData.add(albumTypeArray[3]);
        }
        // Sized to the tabs actually added, from 2 to 4 entries.
        fragments = new Fragment[fragmentList.size()];
        fragmentList.toArray(fragments);
    }

    private void initTopTitle() {
        mLpAlbum = findView(R.id.titleNormal);
        mEditAlbum = findView(R.id.titleEdit);
        findView(com.dorvania.yicamera.yilife.R.id.albumCancel).setOnClickListener(this);
        findView(com.dorvania.yicamera.yilife.R.id.albumAllChoose).setOnClickListener(this);
        findView(com.dorvania.yicamera.yilife.R.id.imageBack).setOnClickListener(this);
        findView(com.dorvania.yicamera.yilife.R.id.imageEdit).setOnClickListener(this);
        titleTextView = findView(com.dorvania.yicamera.yilife.R.id.albumTitle);
        TextView tvTitle = findView(R.id.tv_title);
        tvTitle.setText(R.string.profile_album);

        mAlbumLayout = findViewById(com.dorvania.yicamera.yilife.R.id.albumLayout);
        // Both bottom bars are inflated once without a parent and only attached to mAlbumLayout
        // while in edit mode.
        mLpMessageDelete = LayoutInflater.from(this).inflate(R.layout.message_delete, null);
        deleteText = mLpMessageDelete.findViewById(R.id.alertDeleteText);
        maskeReadText = mLpMessageDelete.findViewById(R.id.alertReadText);
        deleteText.setOnClickListener(this);
        maskeReadText.setOnClickListener(this);
        // The actions start disabled until a selection is reported.
        deleteText.setEnabled(false);
        maskeReadText.setEnabled(false);

        mLpAlbumDelete = LayoutInflater.from(this).inflate(R.layout.album_delete, null);
        share = mLpAlbumDelete.findViewById(R.id.albumShare);
        delete = mLpAlbumDelete.findViewById(R.id.albumDelete);
        share.setOnClickListener(this);
        delete.setOnClickListener(this);
        share.setEnabled(false);
        delete.setEnabled(false);
    }

    private void initSpinner() {
        typeSpinner = findView(R.id.sp_title);
        typeSpinner.attachDataSource(typeData);
        for (String typeName : typeData) {
            // Example: names of lengths 5, 5 and 9 give maxWidth 9.
            maxWidth = Math.max(maxWidth, typeName.length());
        }
        typeSpinner.setSelectedTextFormatter(new SpinnerTextFormatter() {
            @Override
            public Spannable format(String text) {

                // Pads both sides with half the difference in length, using integer division. With
                // maxWidth 9 and a 5-letter name, space is 4, so 2 spaces go on each side; an odd
                // difference of 3 gives only 1 space per side.
                int space = maxWidth - text.length();
                SpannableStringBuilder builder = new SpannableStringBuilder();
                for (int i = 0; i < space/2; i++) {
                    builder.append(" ");
                }
                builder.append(text);
                for (int i = 0; i < space/2; i++) {
                    builder.append(" ");
                }
                // Applies one fixed foreground color to the whole padded string.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF00BAAD")), 0 ,builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
                return builder;
            }
        });
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a spinner item goes through the same path as programmatic switches.
                switchFragment(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void markHasRead() {
        // Only the panoramic and timelapse tabs support marking as read; their bar holding the
        // read action is only attached at index 2 or above.
        if (typeData.get(currentIndex).equals(albumTypeArray[2])) {  //全景
            panoramicFragment.markSelectedRead();
        } else if(typeData.get(currentIndex).equals(albumTypeArray[3])){ //延时
            timelapsedFragment.markSelectedAsRead();
        }
        exitEditState();
    }


    private void startShare() {
        String shareType= "";
        ArrayList<Uri> uris;
        // The share buttons belong to the album bar, which enterEditState attaches only for index
        // 0 or 1, so every other index reaching here is the video tab.
        if (currentIndex == 0) {
            uris = photoFragment.getSelectedShareUris();
            shareType = "image/*";
        }
        else {
            uris = videoFragment.getSelectedShareUris();
            shareType = "video/*";
        }
        // An empty selection shows a hint instead of starting an empty share chooser.
        if (uris.size() > 0) {
           Intent intent = new Intent();
           intent.setAction(Intent.ACTION_SEND_MULTIPLE);
           intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
           intent.setType(shareType);
           // Sends all selected items at once with the media type of the tab.
           startActivityForResult(intent,3002);
        }
        else {
            int resId;
            if(currentIndex == 1)
                resId = R.string.album_delete_no_video;
            else
                resId = R.string.album_delete_no_photo;
            getHelper().showMessage(resId);
        }
    }

    //进入编辑
    private void enterEditState() {
        // Clears any bar that is already attached, so switching bars never stacks two of them.
        mAlbumLayout.removeAllViews();
        mEditAlbum.setVisibility(View.VISIBLE);
        mLpAlbum.setVisibility(View.GONE);

        RelativeLayout.LayoutParams fillParentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Pins the action bar to the bottom of mAlbumLayout, spanning its full width.
        fillParentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (currentIndex == 0) {
            mAlbumLayout.addView(mLpAlbumDelete, fillParentParams);
            photoFragment.setChoiceMode(true);
        }
        else if (currentIndex == 1) {
            mAlbumLayout.addView(mLpAlbumDelete, fillParentParams);
            videoFragment.setSelectMode(true);
        }
        else {
            // Tabs past video get the message bar with its delete and mark-as-read actions instead
            // of delete and share.
            mAlbumLayout.addView(mLpMessageDelete, fillParentParams);
            if (typeData.get(currentIndex).equals(albumTypeArray[2])) {  //全景
                panoramicFragment.setLoadingState(true);
            } else{  //延时
                timelapsedFragment.setLoadingState(true);
            }
        }
    }

    public void exitEditState() {
        isSelectedAll = false;
        // Chooses what to reset from the type of the current fragment, not from its index.
        Fragment fragment = fragments[currentIndex];
         if (fragment instanceof PhotoFragment) {
            // The isAdded check matters on the first switchFragment in onCreate: exitEditState
            // runs with index 0 before the photo fragment has ever been added.
            if (photoFragment != null && photoFragment.isAdded()) {
                photoFragment.setChoiceMode(false);
                photoFragment.resetSelectedCount();
            }
            share.setEnabled(false);
            delete.setEnabled(false);
         } else if (fragment instanceof VideoFragment) {
            if (videoFragment != null && videoFragment.isAdded()) {
                videoFragment.setSelectMode(false);
                videoFragment.resetSelectedCount();
            }
             share.setEnabled(false);
             delete.setEnabled(false);
         } else if (fragment instanceof PanoramicFragment){
                if (panoramicFragment != null && panoramicFragment.isAdded()) {
                    panoramicFragment.setLoadingState(false);
                }
             maskeReadText.setEnabled(false);
             deleteText.setEnabled(false);
         } else if (fragment instanceof TimelapsedFragment) {
                if (timelapsedFragment != null && timelapsedFragment.isAdded()) {
                    timelapsedFragment.setLoadingState(false);
                }
             maskeReadText.setEnabled(false);
             deleteText.setEnabled(false);
         }

        // Removing the bar also ends edit mode for onBackPressed, which checks whether
        // mAlbumLayout has children.
        mAlbumLayout.removeAllViews();
        mEditAlbum.setVisibility(View.GONE);
        mLpAlbum.setVisibility(View.VISIBLE);
        titleTextView.setText(R.string.select);
        ((TextView) findView(com.dorvania.yicamera.yilife.R.id.albumAllChoose)).setText(R.string.alert_select_all);

    }

    public void updateSelectionCount(int count, boolean selectAll) {
        // Negative counts are clamped to 0, which disables every action.
        if (count < 0)
            count = 0;
        String selected = getString(R.string.album_choose);
        // Example: count 3 on the photo tab formats the photo count string with 3; count 0 keeps
        // the plain prompt.
        if ( count > 0 ) {
            if (currentIndex == 0) {
                selected = String.format(getString(R.string.album_choose_photo_num), count);
            } else if(currentIndex == 1) {
                selected = String.format(getString(R.string.album_choose_video_num), count);
            }
            else {
                selected = String.format(getString(R.string.alert_select_numSeleted), count);
            }
        }
        share.setEnabled(count>0);
        delete.setEnabled(count>0);
        maskeReadText.setEnabled(count>0);
        deleteText.setEnabled(count>0);
        // Only a non-empty selection reported as complete switches the toggle to "select none".
        if (count > 0 && selectAll) {
            titleTextView.setText(R.string.alert_selecte_allSelected);
            ((TextView) findView(com.dorvania.yicamera.yilife.R.id.albumAllChoose)).setText(R.string.alert_select_none);

            isSelectedAll = true;
        }
        else {
            // Any smaller selection turns the toggle back to "select all", so the next tap selects
            // everything again.
            if (isSelectedAll) {
                isSelectedAll = false;
                ((TextView) findView(com.dorvania.yicamera.yilife.R.id.albumAllChoose)).setText(R.string.alert_select_all);
            }
            titleTextView.setText(selected);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // Order matters: initFragments fills typeData before initSpinner attaches it, and
        // initTopTitle must create the bars and buttons before switchFragment runs exitEditState.
        initFragments();
        initTopTitle();
        initSpinner();
        boolean panoramic = getIntent().getBooleanExtra("IS_PANORAMA", false);
        boolean video = getIntent().getBooleanExtra("IS_VIDEO", false);
        boolean timelapsed = getIntent().getBooleanExtra("IS_TIMELAPSED", false);
        if( timelapsed) {
            // Picks the last tab. This is the timelapse tab when one exists; otherwise it is
            // panoramic or video.
            switchFragment(fragments.length - 1);
        }
        else {
            int defaultIndex = 0;
            // Panoramic is requested by position 2, the slot initFragments gives it when a shared
            // device is online, so the flag only applies when that tab exists.
            if (panoramic && panoramicFragment != null)
                defaultIndex = 2;
            else if (video) {
                defaultIndex = 1;
            }
            switchFragment(defaultIndex);

        }
    }

    public void setEditVisible(boolean visible) {
        findView(com.dorvania.yicamera.yilife.R.id.imageEdit).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onBackPressed() {
        // A child in mAlbumLayout means edit mode is on, so back leaves edit mode instead of
        // closing the screen.
        if( mAlbumLayout.getChildCount() > 0 ) {
            exitEditState();
        }
        else {
            super.onBackPressed();
        }
    }
}
