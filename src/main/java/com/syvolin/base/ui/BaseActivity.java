/*
 * Base class for the app's screens that ties each activity into shared services and lifecycle
 * bookkeeping. onCreate registers the activity with ActivityStack, marks it foreground and, once
 * the lifecycle scope exists, subscribes to Tracker events on EventBus, so any such event finishes
 * each open BaseActivity except one whose simple class name is MainActivity. ActivityHelper reads
 * the public isForegroundRunning flag, raised in onCreate and onResume and lowered in onStop and
 * onSaveInstanceState, before showing dialogs. A main-looper Handler, made on first use, serves
 * doInUI and the loading overlay, a view added to the decor view that counts pending tags and
 * dismisses itself after a timeout. Text is held to font scale 1 by resetting the resources'
 * configuration, and permission results are forwarded to PermissionRouter.
 */
package com.syvolin.base.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.dorvania.yicamera.base.ActivityStack;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.EventBus;
import com.syvolin.base.R;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.model.Tracker;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.util.permission.PermissionRouter;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    private static Thread mDisconnectThread;
    protected Handler mHandler;
    /**
     * Milliseconds from the last onResume to the last onPause; set only in onPause.
     */
    protected long pageDuration;
    protected long enterTime;
    /**
     * When true, onResume also switches the status bar to dark mode.
     */
    protected boolean needTransparent = true;
    private ActivityHelper mHelper;
    /**
     * Inflated on the first showLoading and then reused. Its tag is the List<Integer> of pending
     * loading tags, and it counts as shown while it has a parent.
     */
    private View loadingView;
    /**
     * Posted as the loading timeout. It removes the overlay whatever tags are still pending.
     */
    private Runnable mDismissLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAllLoading();
        }
    };
    private Disposable quitToMainDisposable;
    private ScopeProvider scopeProvider;
    public boolean isForegroundRunning = false;
    protected static boolean isActive;

    private String getClassName() {
        return getClass().getSimpleName();
    }

    private void initHandler() {
        if (mHandler == null) {
            // Bound to the main looper, so runnables posted through doInUI run on the UI thread
            // whichever thread posts them.
            mHandler = new Handler(getMainLooper());
        }
    }

    private void registerRx() {
        // Must run after scopeProvider is set in onCreate. AutoDispose ends the subscription at
        // ON_DESTROY, and the kept Disposable also lets onDestroy end it.
        quitToMainDisposable = EventBus.getInstance().observe(Tracker.class).as(AutoDispose.autoDisposable(scopeProvider)).subscribe(new Consumer<Tracker>() {
            @Override
            public void accept(Tracker tracker) throws Exception {
                // The check compares simple names, so a class named MainActivity in any package
                // stays open. Every other screen finishes on any Tracker event, whatever the event
                // holds.
                if ("MainActivity".equals(getClassName())) {
                    AppLogger.debug("ignore main activity");
                } else {
                    finish();
                    AppLogger.debug("quit activity " + getClassName());
                }
            }
        });
    }

    private void unregisterRx() {
        // Skips when nothing was subscribed or the subscription is already disposed, so a second
        // call does nothing.
        if (quitToMainDisposable != null && !quitToMainDisposable.isDisposed()) {
            quitToMainDisposable.dispose();
        }
    }

    public void toActivity(Class<? extends Activity> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    public ActivityHelper getHelper() {
        // One helper per activity, made on first use; the helper keeps a reference to this
        // activity.
        if (mHelper == null) {
            mHelper = new ActivityHelper(this);
        }
        return mHelper;
    }

    public void doInUI(Runnable runnable, long delay) {
        initHandler();
        // A delay of 0 still posts, so the runnable runs after the current UI work rather than
        // inline.
        mHandler.postDelayed(runnable, delay);
    }

    public void doInUI(Runnable runnable) {
        doInUI(runnable, 0);
    }

    public <V extends View> V findView(int id) {
        // V is inferred at the call site, so asking for the wrong view type fails with
        // ClassCastException where the result is used.
        return findViewById(id);
    }

    public Handler getHandler() {
        initHandler();
        return mHandler;
    }

    public boolean isNeedTransparent() {
        return needTransparent;
    }

    public void setNeedTransparent(boolean includeLine) {
        // The new value takes effect at the next onResume.
        needTransparent = includeLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(getClassName() + ":onCreate");
        // Raised here as well as in onResume, so dialogs can be shown from onCreate onward.
        isForegroundRunning = true;
        ActivityStack.getInstance().addActivity(this);
        // The scope ends at ON_DESTROY, so the Tracker subscription lasts from here until the
        // activity is destroyed, including while it is stopped.
        scopeProvider = AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY);
        registerRx();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.debug(getClassName() + ":onPause");
        // Example: resumed at 10000 ms and paused at 13500 ms gives 3500.
        pageDuration = System.currentTimeMillis() - enterTime;
        // When the application's appComponent exists, a new activity component is built on every
        // pause and injects into this activity. When it is null, nothing is injected.
        if(BaseApplication.getApplication().appComponent != null)
            BaseApplication.getApplication().appComponent.activityComponentFactory().create(this).inject(this);
    }

    protected boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named exactly like the package counts, so a separate process named
            // package:service is ignored. A null process list gives false.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.debug(getClassName() + ":onResume");
        // Raised again because onStop or onSaveInstanceState may have lowered it.
        isForegroundRunning = true;
        enterTime = System.currentTimeMillis();
        ScreenUtils.setStatusBarColorBlack(this);
        if (needTransparent) {
            ScreenUtils.setStatusBarDarkMode(this, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.debug(getClassName() + ":onStop");
        // From here until the next onResume, ActivityHelper drops dialog requests.
        isForegroundRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.debug(getClassName() + ":onDestroy");
        // Ends the Tracker subscription and removes a pending loading timeout, so it cannot fire
        // on a destroyed activity.
        unregisterRx();
        if (mHandler != null) {
            mHandler.removeCallbacks(mDismissLoadingRunnable);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLogger.debug(getClassName() + ":onSaveInstanceState");
        // Lowered here too because onSaveInstanceState can come before onStop, and the support
        // FragmentManager throws IllegalStateException for transactions committed after state is
        // saved.
        isForegroundRunning = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception while restoring is printed and swallowed, and the activity carries on with
        // whatever state was restored.
        try {
            super.onRestoreInstanceState(savedInstanceState);
            AppLogger.debug(getClassName() + ":onRestoreInstanceState");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.debug(getClassName() + ":onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionRouter receives every result after the framework's own handling.
        PermissionRouter.getInstance().dispatchResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getResources is called only for its side effect of resetting the font scale.
        if (newConfig.fontScale != 1)
            getResources();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Example: a system font size of 1.3 gives fontScale 1.3 here. The configuration is
        // replaced by defaults, whose fontScale is 1, so later calls find 1 and skip the update.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        // While the overlay shows, back clears all tags and removes it instead of leaving the
        // screen. The next back then works as usual.
        if (loadingView != null && loadingView.getParent() != null) {
            List<Integer> tag = (List<Integer>) loadingView.getTag();
            tag.clear();
            ViewGroup rootView = (ViewGroup)loadingView.getParent();
            rootView.removeView(loadingView);
        } else {
            try {
                // Exceptions from the normal back handling are printed and swallowed.
                super.onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showLoading() {
        // Uses tag 0, the same tag that dismissLoading() removes.
        showLoading(0);
    }

    public void showLoading(int tag) {
        showLoading(tag, null);
        initHandler();
        // The 20000 ms timeout restarts on each call, because the old one is removed before the
        // new one is posted. The overlay therefore goes at most 20 s after the latest
        // showLoading(int).
        mHandler.removeCallbacks(mDismissLoadingRunnable);
        mHandler.postDelayed(mDismissLoadingRunnable, 20000);
    }

    public void showLoadingWithTime(int time) {
        showLoading(0, null);
        initHandler();
        mHandler.removeCallbacks(mDismissLoadingRunnable);
        // time is in seconds: 5 gives 5000 ms before dismissAllLoading runs.
        mHandler.postDelayed(mDismissLoadingRunnable, time * 1000);
    }


    public void showLoading(int tag, String loadString) {
        // This overload posts no timeout; only showLoading(int) and showLoadingWithTime set one.
        if (loadingView == null) {
            loadingView = initLoadingView();
        }
        // Text is set only when given, so a null loadString leaves the last text and visibility as
        // they were.
        if (loadString != null) {
            TextView message = loadingView.findViewById(R.id.loadingMessage);
            if (message != null) {
                message.setText(loadString);
                message.setVisibility(View.VISIBLE);
            }

        }
        List<Integer> tagList = (List<Integer>) loadingView.getTag();
        // Each call adds its tag, duplicates included, so each showLoading needs its own
        // dismissLoading. Example: showLoading(1) twice, then dismissLoading(1) once, leaves [1]
        // and the overlay stays.
        tagList.add(tag);

        // Already attached, so only the tag needed adding.
        if (loadingView.getParent() != null) {
            return;
        }
        // Added as the last child of the decor view, so it is drawn above the activity's content.
        ViewGroup rootView = (ViewGroup)getWindow().getDecorView();
        rootView.addView(loadingView);
    }

    public boolean isLoading() {
        return loadingView != null && loadingView.getParent() != null;
    }

    public void dismissAllLoading() {
        if (loadingView != null && loadingView.getParent() != null) {
            List<Integer> tagList = (List<Integer>) loadingView.getTag();
            tagList.clear();
            ViewGroup rootView = (ViewGroup)loadingView.getParent();
            rootView.removeView(loadingView);
        }
    }

    public void dismissLoading(int tag) {
        if (loadingView != null && loadingView.getParent() != null) {
            List<Integer> tagList = (List<Integer>) loadingView.getTag();
            // The cast selects remove(Object), which drops one occurrence of the tag; without it,
            // remove(int) would treat the tag as an index. A tag not in the list changes nothing,
            // and the overlay goes only once no tags are left.
            tagList.remove((Integer) tag);
            if (tagList.isEmpty()) {
                ViewGroup rootView = (ViewGroup)loadingView.getParent();
                rootView.removeView(loadingView);
            }
        }
    }

    public void dismissLoading() {
        dismissLoading(0);
    }

    protected View initLoadingView() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so the layout root's layout_ attributes are not applied;
        // addView later gives it the decor view's default params.
        View view = inflater.inflate(R.layout.progress_loading, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so views under the overlay get none while
                // it shows.
                return true;
            }
        });
        // Every loading method casts this tag to List<Integer>, so an override must set the same
        // kind of tag.
        view.setTag(new ArrayList<Integer>());
        return view;
    }

    public ScopeProvider getScopeProvider() {
        // Null until onCreate has run.
        return this.scopeProvider;
    }
}
