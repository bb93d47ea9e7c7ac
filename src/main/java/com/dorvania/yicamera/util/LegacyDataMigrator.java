/*
 * Moves two legacy folders under .ants/home on the root of external storage into the same relative
 * paths under the app's external cache root, then removes the emptied source folders. A single
 * lazily created instance holds the application context that FileUtils needs to find that cache
 * root. The two moves share one try block, so an exception in the first skips the second.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.os.Environment;

import com.dorvania.yicamera.AntsApplication;
import com.syvolin.log.AntsLog;

import java.io.File;

public class LegacyDataMigrator {
    private Context context;

    public LegacyDataMigrator(Context context) {
        // Keeps the application context rather than the caller's, so the shared instance does not
        // hold an Activity alive.
        this.context = context.getApplicationContext();
    }


    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile   LegacyDataMigrator INSTANCE;

    public static LegacyDataMigrator getInstance() {
        if (INSTANCE == null) {
            synchronized (LegacyDataMigrator.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LegacyDataMigrator(AntsApplication.getAppContext());
                }
            }
        }
        return INSTANCE;
    }




    public void migrateLegacyData() {
        AntsLog.d("OldLogicHelper", "keepLogic 开始迁移 rootPath=" + Environment.getExternalStorageDirectory().getPath());
        final String rootPath = Environment.getExternalStorageDirectory().getPath();
        final String cloudPath = Environment.getExternalStorageDirectory() + "/.ants/home/cloud_storage/";
        File rootDir = new File(cloudPath);

        // The migration only runs when the external storage root is present.
        if (new File(rootPath).exists()) {
            try {
                String lastDeviceSnapDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/device_last_snapshot/";
                File lastDeviceSnapDirFile = new File(lastDeviceSnapDir);
                if (lastDeviceSnapDirFile.exists()) {
                    AntsLog.d("OldLogicHelper", "last device snap file 开始迁移 src dir=" + lastDeviceSnapDir +",dest dir ="+FileUtils.getExternalCacheRoot(context) + "/.ants/home/device_last_snapshot/");
                    LocalFileUtils.moveDirectory(lastDeviceSnapDir, FileUtils.getExternalCacheRoot(context) + "/.ants/home/device_last_snapshot/");
                    // File.delete removes a directory only when it is empty, so the success log
                    // appears only if moveDirectory left nothing behind.
                    boolean isDeleted = lastDeviceSnapDirFile.delete();
                    if (isDeleted)
                        AntsLog.d("OldLogicHelper", "last device snap file 迁移成功");

                }

                String userIconCameraDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/user_icon_camera/";
                File userIconCameraDirFile = new File(userIconCameraDir);
                if (userIconCameraDirFile.exists()) {
                    AntsLog.d("OldLogicHelper", "用户头像采用拍照方式时的保存目录 开始迁移 src dir=" + userIconCameraDir + "dest dir=" + FileUtils.getExternalCacheRoot(context) + "/.ants/home/user_icon_camera/");
                    LocalFileUtils.moveDirectory(userIconCameraDir, FileUtils.getExternalCacheRoot(context) + "/.ants/home/user_icon_camera/");
                    boolean isDeleted = userIconCameraDirFile.delete();
                    if (isDeleted)
                        AntsLog.d("OldLogicHelper", "用户头像采用拍照方式时的保存目录 迁移成功");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

}
