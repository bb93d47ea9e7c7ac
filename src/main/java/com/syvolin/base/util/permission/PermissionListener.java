/*
 * Receives PermissionHelper outcomes: one call on a full grant, another with the denied
 * permissions.
 */
package com.syvolin.base.util.permission;

import java.util.List;

public interface PermissionListener {

    /**
     * 请求对应的所有权限获取成功
     */
    void onPermissionGranted(int requestCode);

    /**
     * 有部分或者全部权限获取失败
     */
    void onPermissionsDenied(int requestCode, List<String> deniedPermissions);
}
