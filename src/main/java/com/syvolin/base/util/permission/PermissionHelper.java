/*
 * Runs runtime permission requests for one activity. requestPermissions stores a target and
 * listener per request code and drops permissions that are already granted. If any remain, it
 * registers itself with the PermissionRouter singleton and asks the system. onResult, reached
 * through PermissionRouter.dispatchResult, splits granted from denied permissions. On a full grant
 * it invokes the target's @OnPermissionGranted methods for that code, and it tells the listener
 * either way. Below Android 6.0 every permission counts as granted.
 */
package com.syvolin.base.util.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class PermissionHelper implements PermissionRouter.RequestResultListener {

    /**
     * Held weakly so the helper does not keep the activity alive; once it is gone, hasAll returns
     * false and no request is sent.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Keys are weak, so an entry lasts only while requestKeys holds the same Integer object.
     */
    private WeakHashMap<Integer, Object> pendingTargets = new WeakHashMap<>();
    private WeakHashMap<Integer, PermissionListener> listeners = new WeakHashMap<>();
    // Holds each request code's key object strongly so entries in the weak maps stay reachable.
    private final HashMap<Integer, Integer> requestKeys = new HashMap<>();

    private PermissionHelper(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * 工具方法，检查是否拥有指定的所有权限
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // Android 6.0 以下版本默认此权限
        }
        // 没有需要检查的权限，我们认为拥有权限
        if (permissions.length == 0) {
            return true;
        }

        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 辅助判定AndroidAnnotations的@EView上下文
     */
    private static boolean isAnnotatedView(Object target) {
        // AA的View生成的类名带有"_"的后缀
        if (!target.getClass().getSimpleName().endsWith("_")) {
            // A class whose simple name lacks the trailing "_" is not treated as a generated view.
            return false;
        }

        // 通过androidannotations-api包中的接口判定
        try {
            // Looked up by name so the check works without the library; if it is absent the answer
            // is false.
            Class<?> hasViewsClazz = Class.forName("org.androidannotations.api.view.HasViews");
            return hasViewsClazz.isInstance(target);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static PermissionHelper forActivity(Activity activity) {

        return new PermissionHelper(activity);
    }

    /** The helper for an activity, under the name some screens call. */
    public static PermissionHelper getInstance(Activity activity) {
        return forActivity(activity);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return checkPermissions(context, permissions);
    }

    /** Whether the activity should still explain why it asks (not permanently denied). */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        // The platform call also returns false for a permission never requested, so this is false
        // before the first request too.
        return !isPermanentlyDenied(activity, permission);
    }

    /**
     * Activity 是否不应再展示权限申请说明
     */
    public static boolean isPermanentlyDenied(Activity activity, String permission) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * 执行权限操作之后的“默认”方法
     */
    private static void runDefaultMethod(Object host, int requestCode) {
        Class<?> hostClazz = host.getClass();
        // For a generated subclass the annotated methods live on its superclass, so that class is
        // scanned instead.
        if (isAnnotatedView(host)) hostClazz = hostClazz.getSuperclass();

        // getDeclaredMethods skips inherited methods, and every matching method for the code runs,
        // in no fixed order.
        Method[] declaredMethods = hostClazz.getDeclaredMethods();
        for (Method declaredMethod : declaredMethods) {
            if (!declaredMethod.isAnnotationPresent(OnPermissionGranted.class))
                continue;
            OnPermissionGranted annotation = declaredMethod.getAnnotation(OnPermissionGranted.class);
            if (annotation.value() != requestCode)
                continue;

            Class<?>[] parameterTypes = declaredMethod.getParameterTypes();
            // An annotated method with parameters throws here instead of being invoked.
            if (parameterTypes.length > 0) {
                throw new RuntimeException("Cannot execute non-void method " + declaredMethod.getName());
            }

            try {
                if (!declaredMethod.isAccessible()) {
                    // Lets private annotated methods be called.
                    declaredMethod.setAccessible(true);
                }

                // An exception thrown inside the method arrives wrapped in
                // InvocationTargetException and is only logged.
                declaredMethod.invoke(host);
            } catch (IllegalAccessException e) {
                Log.e("PermissionUtil", "runDefaultMethod:IllegalAccessException", e);
            } catch (InvocationTargetException e) {
                Log.e("PermissionUtil", "runDefaultMethod:InvocationTargetException", e);
            }
        }
    }

    /**
     * 权限请求结果回调
     */
    @Override
    public void onResult(int requestCode, String[] permissions, int[] grantResults) {
        // 区分已授予和被拒绝的权限
        List<String> granted = new ArrayList<>(permissions.length);
        List<String> denied = new ArrayList<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            // A permission counts as granted only when the result says so and a fresh check
            // agrees.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && hasAll(perm)) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        // A full grant needs at least one granted and none denied, so an empty result array never
        // triggers the target.
        if (!granted.isEmpty() && denied.isEmpty()) {
            if (pendingTargets != null && pendingTargets.get(requestCode) != null) {
                runDefaultMethod(pendingTargets.get(requestCode), requestCode);
            }
        }
        if (listeners != null && listeners.get(requestCode) != null) {
            if (!granted.isEmpty() && denied.isEmpty()) {
                listeners.get(requestCode).onPermissionGranted(requestCode);
            }
            // An empty result leaves granted empty, so the listener gets onPermissionsDenied with
            // an empty list.
            if (!denied.isEmpty() || granted.isEmpty()) {
                listeners.get(requestCode).onPermissionsDenied(requestCode, denied);
            }
        }
    }

    /**
     * 判断是否拥有指定的全部权限
     */
    public boolean hasAll(String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // Android 6.0 以下版本默认此权限
        }
        // 没有需要检查的权限，我们认为拥有权限
        if (permissions.length == 0) {
            return true;
        }

        if (activityRef == null || activityRef.get() == null) {
            return false;
        }
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activityRef.get(), p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * 请求指定权限
     *
     * @param target 当前的Fragment或者Activity
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    public void requestPermissions(Object target, int requestCode, PermissionListener listener, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (listener != null) {
                listener.onPermissionGranted(requestCode); // Android 6.0 以下版本默认此权限
            }
            return;
        }

        // Reuses one Integer object per code so the weak maps' keys stay reachable; boxed codes
        // above 127 would otherwise be new objects each time.
        Integer key = requestKeys.get(requestCode);
        if (key == null) {
            key = requestCode;
            requestKeys.put(key, key);
        }
        // A later request with the same code replaces the earlier target and listener.
        pendingTargets.put(key, target);
        listeners.put(key, listener);

        // 筛选出需要获取的权限
        List<String> needPermissions = new ArrayList<>();
        for (String perm : permissions) {
            if (!hasAll(perm)) {
                needPermissions.add(perm);
            }
        }
        if (needPermissions.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted(requestCode);
                if (listeners.get(requestCode) != null) {
                    listeners.remove(requestCode);
                }
            }
            return;
        }

        // Registered before asking so the result can be routed back; this replaces any other
        // helper registered for the same code.
        PermissionRouter.getInstance().addCallback(requestCode, this);

        String[] requestPermissions = needPermissions.toArray(new String[0]);
        Activity activity = activityRef == null ? null : activityRef.get();
        // Without an activity the router callback stays registered, but nothing is requested.
        if (activity == null) {
            return;
        }
        ActivityCompat.requestPermissions(activity, requestPermissions, requestCode);
    }
}
