/*
 * Hosts two fragment tabs, the tagged and untagged face lists, both given the same uid argument. A
 * tab click runs `switchTab` and moves the highlight background to that tab. `switchTab` uses one
 * transaction that hides every added fragment, then shows the chosen one or adds it into
 * `flFaceContent`. Results from child screens with request codes 10004 and 10003 make the
 * fragments reload their data.
 */
package com.dorvania.yicamera.activity.face;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.fragment.FaceTaggedListFragment;
import com.dorvania.yicamera.fragment.FaceUntaggedListFragment;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.log.AntsLog;

public class FaceAllActivity extends BaseActivity implements View.OnClickListener {

    private FaceTaggedListFragment taggedFragment;
    private FaceUntaggedListFragment untaggedFragment;
    /**
     * 0 matches no tab id, so the first `switchTab` call from `onCreate` is not skipped.
     */
    private int selectedTabId = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.syvolin.cloud.R.id.ivNavigation:
                finish();
                break;
            case R.id.tvTagged:
                switchTab(R.id.tvTagged);
                // The backgrounds are reset even when the tab was already selected and `switchTab`
                // returned early.
                findView(R.id.tvUnTagged).setBackground(null);
                findView(R.id.tvTagged).setBackgroundResource(R.drawable.bg_face_tagged_radio_button);

                break;
            case R.id.tvUnTagged:
                switchTab(R.id.tvUnTagged);
                findView(R.id.tvUnTagged).setBackgroundResource(R.drawable.bg_face_tagged_radio_button);
                findView(R.id.tvTagged).setBackground(null);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_tagged_list);
        String uid = getIntent().getStringExtra("uid");
        // One Bundle holding the uid is given to both fragments as their arguments.
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        taggedFragment = new FaceTaggedListFragment();
        taggedFragment.setArguments(bundle);
        untaggedFragment = new FaceUntaggedListFragment();
        untaggedFragment.setArguments(bundle);
        findView(com.syvolin.cloud.R.id.ivNavigation).setOnClickListener(this);
        findView(R.id.tvUnTagged).setOnClickListener(this);
        findView(R.id.tvTagged).setOnClickListener(this);
        switchTab(R.id.tvTagged);
    }

    private void switchTab(int menuId) {
        // Repeated taps on the current tab start no transaction.
        if (selectedTabId == menuId) {
            return;
        }
        Fragment fm = null;
        switch (menuId) {
            case R.id.tvTagged:
                fm = taggedFragment;
                break;

            case R.id.tvUnTagged:
                fm = untaggedFragment;
                break;

            default:
                break;
        }
        if (fm != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            hideFragments(transaction);
            // Later visits show the existing fragment instead of adding a new one, so its list
            // state is kept.
            if (fm.isAdded()) {
                transaction.show(fm);
            } else {
                transaction.add(R.id.flFaceContent, fm);
            }
            // Allows switching after the activity state is saved, at the cost of the change being
            // lost if that state is restored.
            transaction.commitAllowingStateLoss();
            // Updated only when a fragment was matched, so an unknown id leaves the selection
            // unchanged.
            selectedTabId = menuId;
        }
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (taggedFragment != null && taggedFragment.isAdded()) {
            transaction.hide(taggedFragment);
        }
        if (untaggedFragment != null && untaggedFragment.isAdded()) {
            transaction.hide(untaggedFragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AntsLog.d("FaceAllActivity", "---------------- requestCode = " + requestCode);
        // Request 10004 with RESULT_OK reloads both lists.
        if (resultCode == Activity.RESULT_OK && requestCode == 10004) {
            if (untaggedFragment != null) {
                untaggedFragment.loadAlerts();
            }
            if (taggedFragment != null) {
                taggedFragment.loadFaceTags();
            }
        }
        // Request 10003 always reloads the tagged list. The untagged list reloads only when
        // `key_face_delete` is true, and null data counts as false.
        if (resultCode == Activity.RESULT_OK && requestCode == 10003) {
            if (taggedFragment != null) {
                taggedFragment.loadFaceTags();
            }
            boolean clear = data != null && data.getBooleanExtra("key_face_delete", false);
            if (clear) {
                if (untaggedFragment != null) {
                    untaggedFragment.loadAlerts();
                }
            }
        }
    }
}
