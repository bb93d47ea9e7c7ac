package com.syvolin.base.permission;

import java.util.List;

/**
 * Permission authority listener
 * onPermissionGranted：Permission pass
 * onPermissionsDenied：Permission denied
 */

public interface PermissionListener {
    void onPermissionGranted(int requestCode);

    void onPermissionsDenied(int requestCode, List<String> deniedPermissions);
}
