/*
 * Keeps weak references to open BaseActivity instances in a static list, so screens can be
 * finished by class or all at once, and offers static queries of the system ActivityManager for
 * the top activity and foreground state. Activities register through addActivity on the singleton.
 * finishActivity and finishAllActivities walk that list and call finish only on entries whose
 * referent is still alive. exitApp finishes everything, kills the package's background processes
 * and then ends the process.
 */
package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;

import com.dorvania.yicamera.AntsApplication;
import com.syvolin.base.ui.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActivityStack {
    private static ActivityStack instance;
    /**
     * Static, so every caller of getInstance shares one list. Weak references let finished
     * activities be collected, but their cleared entries stay in the list until
     * finishAllActivities clears it.
     */
    private static LinkedList<WeakReference<BaseActivity>> activities = new LinkedList<>();

    private ActivityStack() {
    }

    public static String getTopActivityName() {
        try {
            ActivityManager mActivityManager = (ActivityManager) AntsApplication.getInstance3().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
            // getRunningTasks(1) asks for at most one task. Any exception, such as one from an
            // empty list or a missing top activity, is caught and yields an empty string.
            return rti.get(0).topActivity.getShortClassName();
        } catch (Exception e) {
            return "";
        }
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public static boolean isAppInForeground() {
        final ActivityManager am = (ActivityManager) AntsApplication.getInstance3().getSystemService(Context.ACTIVITY_SERVICE);

        final String packageName = AntsApplication.getInstance3().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        if (pids == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            // Only the process whose name equals the package name is checked, so other processes
            // of the app do not count as foreground.
            if (info.processName.equals(packageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each BaseActivity adds itself here when it is created.
     */
    public void addActivity(BaseActivity activity) {
        activities.add(new WeakReference<>(activity));
    }

    public void exitApp(Context context) {
        try {
            finishAllActivities();
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.killBackgroundProcesses(context.getPackageName());
            // Runs only after the finish and kill steps. An exception in any step is swallowed, so
            // the method may return without exiting.
            System.exit(0);
        } catch (Exception ignored) {
        }
    }
    /**
     * @param cls 指定finish 的 activity
     */
    public void finishActivity(Class<?> cls) {
    	Iterator<WeakReference<BaseActivity>> iterator = activities.iterator();
    	while (iterator.hasNext()) {
    		BaseActivity activity = iterator.next().get();
    		if (activity !=null && activity.getClass().equals(cls)) {
    			activity.finish();
    			// Removing through the iterator avoids a ConcurrentModificationException. The loop
    			// continues, so every live instance of cls is finished, not just the first.
    			iterator.remove();
    		}
    	}
    }

    /**
     * 关闭所有Activity
     */
    public void finishAllActivities() {
        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i) != null) {
                BaseActivity act = activities.get(i).get();
                if (act != null) {
                    act.finish();
                }
            }
        }
        // Drops every entry, including those whose activity was already collected.
        activities.clear();
    }
}
