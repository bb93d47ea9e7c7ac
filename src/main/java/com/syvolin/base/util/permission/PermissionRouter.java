/*
 * Routes permission results to the listener registered for each request code. addCallback stores
 * one listener per code and replaces any earlier one. dispatchResult calls that listener once and
 * then removes it, so each request needs a fresh registration. Results for codes with no listener
 * are dropped.
 */
package com.syvolin.base.util.permission;

import java.util.HashMap;
import java.util.Map;

public final class PermissionRouter {

    /**
     * 最终结果回调接口
     */
    public interface RequestResultListener {
        void onResult(int requestCode, String[] permissions, int[] grantResults);
    }

    // 单例实现
    private static PermissionRouter instance;

    // 用于匹配请求和最终操作对象
    private Map<Integer, RequestResultListener> callbacks = new HashMap<>();

    /**
     * Created on first use; every later call returns the same router.
     */
    public static PermissionRouter getInstance() {
        if (instance == null) {
            synchronized (PermissionRouter.class) {
                if (instance == null) {
                    instance = new PermissionRouter();
                }
            }
        }
        return instance;
    }

    // Dispatch
    public void dispatchResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes with no registered listener are ignored.
        if (callbacks != null && callbacks.get(requestCode) != null) {
            callbacks.get(requestCode).onResult(requestCode, permissions, grantResults);
            // Removed after delivery, so a second dispatch for the code does nothing.
            callbacks.remove(requestCode);
        }
    }

    // Add
    public void addCallback(int requestCode, RequestResultListener listener) {
        callbacks.put(requestCode, listener);
    }
}
