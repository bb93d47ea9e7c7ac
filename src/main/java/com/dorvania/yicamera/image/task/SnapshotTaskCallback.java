package com.dorvania.yicamera.image.task;

import com.dorvania.yicamera.alertsupport.BitmapSaveTask;

/**
 * BitmapSaveTask's callback under the name the player uses for a camera's last-picture snapshot.
 */
public interface SnapshotTaskCallback extends BitmapSaveTask.SaveCallback {
}
