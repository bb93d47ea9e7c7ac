/*
 * Gates storage-dependent work behind the read and write external storage permissions.
 * checkStorage runs the caller's callback with the given uid only when the permission helper
 * reports them granted, and otherwise shows a short toast. One lazily created instance holds the
 * context, which setContext must supply before any check, since both the test and the toast use
 * it.
 */
package com.syvolin.yiplayer;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.syvolin.base.util.permission.PermissionHelper;

public class StoragePermissionManager {
    private static StoragePermissionManager instance;
    private String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Context context;

    public static StoragePermissionManager getInstance() {
        if (instance == null) {
            instance = new StoragePermissionManager();
        }
        return instance;
    }

    private StoragePermissionManager() {
    }

    private boolean hasStoragePermission() {
        return PermissionHelper.checkPermissions(this.context, this.permissions);
    }

    private void showPermissionToast() {
        Toast.makeText(this.context, this.context.getResources().getString(R.string.permission_set_storage), Toast.LENGTH_SHORT).show();
    }

    /**
     * On denial only the toast appears; the callback is not invoked, so callers get no denial
     * signal. A null callback is skipped.
     */
    public void checkStorage(String uid, boolean forCloud, GrantCallback callback) {
        if(!hasStoragePermission()){
            showPermissionToast();
            return;
        }
        if (callback != null) {
            callback.onGranted(uid);
        }
    }


    /**
     * A null context fails right here, because a method is called on it.
     */
    public void setContext(Context context) {
        this.context = context;
        context.getContentResolver();
    }

    public interface GrantCallback {
        void onGranted(String uid);
    }
}
