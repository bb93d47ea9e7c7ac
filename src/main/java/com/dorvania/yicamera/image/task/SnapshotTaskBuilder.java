package com.dorvania.yicamera.image.task;

import com.dorvania.yicamera.alertsupport.BitmapSaveTask;

/**
 * BitmapSaveTask's builder under the name the player uses for a camera's last-picture snapshot.
 */
public class SnapshotTaskBuilder extends BitmapSaveTask.Builder {
}
