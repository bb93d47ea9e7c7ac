/*
 * Requests Android runtime permissions for an activity held through a weak reference.
 * requestPermissions stores the requester and listener under the request code, drops permissions
 * already granted, and then either reports success at once or registers this instance with
 * PermissionRouter and asks the system. onResult splits the answers into granted and denied lists.
 * On a full grant it reflectively runs the requester's DefaultPermissionMethod methods for that
 * code, then notifies the listener. with creates a new instance on every call, so a result reaches
 * only the maps of the instance that made the request.
 */
package com.syvolin.base.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvolin.base.util.permission.PermissionRouter;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Permission authority request
 */

public class PermissionUtil implements PermissionRouter.RequestResultListener {

    private WeakReference<Activity> activityRef;

    private WeakHashMap<Integer, Object> requesterMap = new WeakHashMap<>();

    private WeakHashMap<Integer, PermissionListener> callbackMap = new WeakHashMap<>();

    /**
     * Keeps each request code's Integer key strongly reachable, so the requester and listener
     * entries in the two weak-keyed maps survive until the result arrives; nothing in this class
     * removes entries from it.
     */
    private final HashMap<Integer, Integer> strongKeys = new HashMap<>();

    /**
     * Returns the same Integer instance for a code on every call; for example, code 300, which is
     * outside the Integer cache, always maps to the first boxed 300 stored.
     */
    private Integer strongKey(int requestCode) {
        Integer key = strongKeys.get(requestCode);
        if (key == null) {
            key = requestCode;
            strongKeys.put(key, key);
        }
        return key;
    }

    private PermissionUtil(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Checks if has all the permissions for the given context
     *
     * @param context     context to check with
     * @param permissions permissions list
     * @return true when already having all these permissions, else false
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (permissions.length == 0) {
            return true;
        }
        for (String per : permissions) {
            if (ContextCompat.checkSelfPermission(context, per)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for classes whose simple name ends in an underscore and that implement the
     * AndroidAnnotations HasViews interface; if that library is absent, it returns false.
     */
    private static boolean isAnnotatedView(Object o) {
        if (!o.getClass().getSimpleName().endsWith("_")) {
            return false;
        }

        try {
            Class<?> viewClass = Class.forName("org.androidannotations.api.view.HasViews");
            return viewClass.isInstance(o);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static PermissionUtil with(Activity activity) {
        return new PermissionUtil(activity);
    }

    /***
     * Make the update of the permission requesters using the annotations
     *
     * @param requester the source of the permission callback
     */
    private static void runDefaultMethod(Object requester, int requestCode) {
        Class getClazz = requester.getClass();

        // getDeclaredMethods excludes inherited methods, so for such a subclass the annotated
        // methods are looked up on its superclass.
        if (isAnnotatedView(requester)) {
            getClazz = getClazz.getSuperclass();
        }

        Method[] methods = getClazz.getDeclaredMethods();
        for (Method method : methods) {

            if (method.isAnnotationPresent(DefaultPermissionMethod.class)
                    &&
                    method.getAnnotation(DefaultPermissionMethod.class).value()
                            == requestCode) {
                // Only parameterless methods can be invoked; a matching method with parameters
                // throws and ends the loop.
                if (method.getParameterTypes().length > 0) {
                    throw new RuntimeException("Cannot execute non-void method " + method.getName());
                }

                // Private methods are opened for reflection. Exceptions thrown inside the invoked
                // method are logged, not rethrown, and later matching methods still run.
                try {
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                    }
                    method.invoke(requester);
                } catch (IllegalAccessException e) {
                    Log.e("PermissionUtil", "runDefaultMethod:IllegalAccessException", e);
                } catch (InvocationTargetException e) {
                    Log.e("PermissionUtil", "runDefaultMethod:InvocationTargetException", e);
                }

            }
        }
    }

    @Override
    public void onResult(int requestCode, String[] permissions, int[] grantResults) {
        // A permission counts as granted only if the system reports it granted and the live
        // re-check agrees; if the activity is gone, isGranted returns false and every permission
        // lands in denied.
        List<String> granted = new ArrayList<>(permissions.length);
        List<String> denied = new ArrayList<>(permissions.length);
        for (int i = 0, len = permissions.length; i < len; i++) {
            String per = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && isGranted(per)) {
                granted.add(per);
            } else {
                denied.add(per);
            }
        }
        // For example, [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] gives denied =
        // [RECORD_AUDIO], so no default method runs and only onPermissionsDenied is called.
        if (!granted.isEmpty() && denied.isEmpty()) {
            if (requesterMap != null && requesterMap.get(requestCode) != null) {
                runDefaultMethod(requesterMap.get(requestCode), requestCode);
            }
        }

        if (callbackMap != null && callbackMap.get(requestCode) != null) {
            if (!granted.isEmpty() && denied.isEmpty()) {
                callbackMap.get(requestCode).onPermissionGranted(requestCode);
            }
            // Empty result arrays give two empty lists, which reach this branch and report a
            // denial with an empty list.
            if (!denied.isEmpty() || granted.isEmpty()) {
                callbackMap.get(requestCode).onPermissionsDenied(requestCode, denied);
            }
        }
    }

    public boolean isGranted(String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (permissions.length == 0) {
            return true;
        }

        if (activityRef == null || activityRef.get() == null) {
            return false;
        }

        for (String per : permissions) {
            if (ContextCompat.checkSelfPermission(activityRef.get(), per)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * request permission @ request source
     *
     * @param requester   request source
     * @param requestCode request code
     * @param permissions permission list
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(Object requester, int requestCode,
                                   PermissionListener permissionListener,
                                   String... permissions) {
        // Below Android M permissions are granted at install, so the listener hears success at
        // once and nothing is stored or registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (permissionListener != null)
                permissionListener.onPermissionGranted(requestCode);
            return;
        }
        // The requester and listener are stored before filtering so onResult can find them; a
        // later request with the same code replaces both.
        Integer key = strongKey(requestCode);
        requesterMap.put(key, requester);
        callbackMap.put(key, permissionListener);
        List<String> request = new ArrayList<>();
        for (String per : permissions) {
            if (!isGranted(per)) {
                request.add(per);
            }
        }
        // When every permission is already granted, the listener is told at once and then removed,
        // but default methods do not run, since only onResult calls them.
        if (request.isEmpty()) {
            if (permissionListener != null) {
                permissionListener.onPermissionGranted(requestCode);
                if (callbackMap.get(requestCode) != null) {
                    callbackMap.remove(requestCode);
                }
            }

            return;
        }
        // The callback is registered before the activity check, so if the activity is gone it
        // stays registered but no system request is made.
        PermissionRouter.getInstance().addCallback(requestCode, this);

        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        ActivityCompat.requestPermissions(activityRef.get(),
                request.toArray(new String[request.size()]), requestCode);
    }
}
