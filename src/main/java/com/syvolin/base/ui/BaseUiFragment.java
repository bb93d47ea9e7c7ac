/*
 * Base fragment that logs each lifecycle callback with its simple class name, keeps its host when
 * that host is a BaseActivity, and passes loading-indicator calls on to that activity. onAttach
 * stores the host in mActivity, and both onViewCreated and getHelper later read it, so for any
 * other host they see null. UI work is posted in one of two ways: through the activity's
 * runOnUiThread, which drops the action when the fragment is detached, or through a lazily created
 * main-looper Handler for delayed posts. Permission results go to PermissionRouter after the
 * framework's own handling.
 */
package com.syvolin.base.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.util.permission.PermissionRouter;

public class BaseUiFragment extends AutoDisposeFragment {

    /**
     * Created on the first getHandler call and bound to the main looper, so posted actions run on
     * the UI thread whatever thread posts them.
     */
    private Handler mHandler;
    /**
     * Set only in onAttach, and only when the host is a BaseActivity; it stays null for any other
     * host.
     */
    protected BaseActivity mActivity;

    /**
     * Built from whatever mActivity holds at the first getHelper call and then reused, so a later
     * onAttach does not replace it.
     */
    private ActivityHelper mHelper;

    protected boolean needTransparent = true;

    private String getClassName() {
        return this.getClass().getSimpleName();
    }

    protected void dismissAllLoading() {
        // The instanceof check already rejects null, so this and the other loading methods do
        // nothing when the fragment is detached or its host is not a BaseActivity.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).dismissAllLoading();
        }
    }

    public void dismissLoading() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).dismissLoading();
        }
    }

    /**
     * When getActivity() is null the action is dropped, not queued for later.
     */
    protected void doInUI(Runnable action) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(action);
        }
    }

    /**
     * Searches only this fragment's root view, so it returns null before onCreateView's view is
     * set or after onDestroyView; the cast to V is unchecked, so the caller's expected type must
     * match the real view.
     */
    public <V extends View> V findView(int viewId) {
        View view = this.getView();
        if (view != null) {
            return view.findViewById(viewId);
        }
        return null;
    }

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    public ActivityHelper getHelper() {
        if (mHelper == null) {
            mHelper = new ActivityHelper(mActivity);
        }
        return mHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLogger.debug(getClassName() + ":" + "onAttach");
        // Other hosts leave mActivity untouched, so code that reads mActivity needs a BaseActivity
        // host.
        if (activity instanceof BaseActivity) {
            this.mActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(getClassName() + ":" + "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug(getClassName() + ":" + "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.debug(getClassName() + ":" + "onDestroyView");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLogger.debug(getClassName() + "onHiddenChanged: hidden: " + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.debug(getClassName() + ":" + "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result, whatever its requestCode, is handed to the PermissionRouter singleton
        // after the framework's own handling.
        PermissionRouter.getInstance().dispatchResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debug(getClassName() + ":" + "onResume");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLogger.debug(getClassName() + ":" + "onSaveInstanceState");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLogger.debug(getClassName() + ":" + "onViewCreated");
        // The status-bar colour is set from the host first; dark mode is then applied only when
        // the host is a BaseActivity that reports isNeedTransparent().
        ScreenUtils.setStatusBarColorBlack(mActivity);
        if (mActivity != null && mActivity.isNeedTransparent()) {
            ScreenUtils.setFragmentStatusBarDarkMode(this, true);
        }
    }

    /**
     * Replaces whatever sits in containerViewId among parent's child fragments, and is skipped
     * when parent is null or detached; commit() is asynchronous, so the new fragment is not yet
     * added when this returns.
     */
    protected void replaceFragment(Fragment parent, int containerViewId, Fragment fragment) {
        if(parent != null && parent.getActivity() != null) {
            FragmentTransaction ft = parent.getChildFragmentManager().beginTransaction();
            ft.replace(containerViewId, fragment);
            ft.commit();
        }
    }
    /**
     * Same behaviour as doInUI(Runnable): the action is dropped when the fragment is detached.
     */
    protected void runOnUiThread(Runnable action) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(action);
        }
    }

    public void showLoading() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoading();
        }
    }

    protected void dismissLoading(int index) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).dismissLoading(index);
        }
    }

    /**
     * Unlike doInUI(Runnable), this posts through the fragment's own Handler even while detached;
     * for example, delayed = 500 runs action on the main thread about 500 ms later.
     */
    protected void doInUI(Runnable action, long delayed) {
        if (getHandler() != null) {
            getHandler().postDelayed(action, delayed);
        }
    }

    protected void showLoading(int index) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoading(index);
        }
    }
}
