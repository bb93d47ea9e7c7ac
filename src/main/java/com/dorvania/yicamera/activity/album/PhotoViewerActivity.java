/*
 * Shows the album's photos as swipeable full-screen pages, lets the user share or delete the photo
 * on the current page, and titles the screen with that photo's date and time. onCreate reads the
 * start position and the showItemCount flag from the Intent and binds PhotoPagerAdapter to the
 * list from AlbumManager. The adapter and the delete flow share that list, so a deletion is seen
 * on the next rebuild of the pages. When showItemCount is set, the list's last entry is never
 * shown or counted.
 */
package com.dorvania.yicamera.activity.album;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.FileRecord;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.BitmapUtil2;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUriUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.babycam.view.TouchImageView;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;

import java.io.File;
import java.util.List;

public class PhotoViewerActivity extends SimpleBarRootActivity implements ViewPager.OnPageChangeListener {
    /**
     * Taken from AlbumManager.getPhotoList(); pages index straight into it, and deletePhoto
     * removes entries from this same list object.
     */
    private List<FileRecord> photos;
    private PhotoPagerAdapter adapter;
    private ViewPager viewPager;

    private ScaleAnimation scaleAnimation;
    /**
     * Set after a deletion so the next page built by instantiateItem plays scaleAnimation; it is
     * cleared there, so only one page animates.
     */
    private boolean pendingAnimation;

    /**
     * When true, the last list entry is left out of the pager count and of the "photos remain"
     * check.
     */
    private boolean showItemCount;

    /**
     * 删除相册图片
     */
    private void deletePhoto(final FileRecord fileRecord, final int position) {
        // Only the right button acts: it deletes the file, tells AlbumManager, drops the entry and
        // rebuilds the pages.
        getHelper().showConfirmDialog(R.string.album_delete_photo, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                File file = new File(fileRecord.path);
                file.delete();
                AlbumManager.getInstance().deletePhotos(String.valueOf(fileRecord.type));
                photos.remove(position);
                pendingAnimation = true;
                // Example: 3 entries with showItemCount set, one deleted, gives size 2 and count
                // 1, so the viewer stays open; a count of 0 finishes the activity.
                int count = photos.size();
                if (showItemCount) {
                    count -= 1;
                }
                getHelper().showToast(R.string.cameraSetting_delete_hint_succeed);
                if (count > 0) {
                    // getItemPosition returns POSITION_NONE, so this rebuilds every page and the
                    // removed photo's page disappears.
                    adapter.notifyDataSetChanged();
                    updateTitle(viewPager.getCurrentItem());
                } else {
                    PhotoViewerActivity.this.finish();
                }
            }
        });
    }

    /**
     * Builds a relative title such as "today"/"yesterday" plus time of day from the photo name; if
     * formatRelativeDateTime returns null, the full AM/PM date-time is used instead.
     */
    private void updateTitle(int position) {
        if (!photos.isEmpty()) {
            String title = DateTimeUtil.formatRelativeDateTime(getString(R.string.album_today), getString(R.string.album_yesterday), photos.get(position).name);
            if (title == null) {
                title = DateTimeUtil.toAmPmDateTime(photos.get(position).name);
            } else {
                // Only the part of the name from index 10 on is passed for the time of day.
                title += DateTimeUtil.formatTimeOfDay(photos.get(position).name.substring(10));
            }
            setTitle(title);
        }
    }

    /**
     * 分享相册图片
     */
    private void sharePhoto(String path) {
        // FileUriUtil turns the path into a Uri that is sent to other apps as the stream of an
        // ACTION_SEND with an image MIME type.
        Uri uri = FileUriUtil.getFileUri(this, new File(path));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int position = viewPager.getCurrentItem();
        // Guards against a stale current item, for example right after the list has shrunk.
        if(position >= photos.size()){
            return;
        }
        FileRecord fileRecord = photos.get(position);
        switch (v.getId()) {
            case R.id.photoViewreShare:
                sharePhoto(fileRecord.path);
                break;
            case R.id.photoViewerDelete:
                deletePhoto(fileRecord, position);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        int index = getIntent().getIntExtra("position", 0);
        showItemCount = getIntent().getBooleanExtra("isShowItemCount", false);
        photos = AlbumManager.getInstance().getPhotoList();
        viewPager = findViewById(R.id.mViewPager);
        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        // The page listener is added only after the start page is set, so onPageSelected does not
        // fire for it and the title is set directly below.
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(this);
        updateTitle(index);
        // Grows the view from zero to full size around its centre over 300 ms.
        scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        findView(R.id.photoViewreShare).setOnClickListener(this);
        findView(R.id.photoViewerDelete).setOnClickListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTitle(position);
    }

    private final class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Example: 5 photos with showItemCount set gives 4 pages.
            if (showItemCount)
                return photos.size() - 1;
            else
                return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String path = photos.get(position).path;
            TouchImageView img = new TouchImageView(PhotoViewerActivity.this);
            // Only the first page built after a deletion gets the animation.
            if (pendingAnimation) {
                pendingAnimation = false;
                img.setAnimation(scaleAnimation);
                scaleAnimation.startNow();
            }
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            int[] size = BitmapUtil2.getImageSize(path);
            // Images wider than 4000 pixels are loaded at a fixed target size; with screenWidth
            // 1080 that is 3240 by 3*1080*5/28 = 578 after integer division.
            if (size[0] > 4000) {
                ImageLoader.displaySized(PhotoViewerActivity.this, path, img, R.drawable.img_camera_pic_def, new int[]{3 * ScreenUtils.screenWidth, 3 * ScreenUtils.screenWidth * 5 / 28});
            } else {
                ImageLoader.displayCameraPicture(PhotoViewerActivity.this, path, img);
            }
            container.addView(img);
            return img;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as changed so notifyDataSetChanged always rebuilds them
            // from the current list.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
