package com.dorvania.yicamera.alertsupport.bitmap;

import com.dorvania.yicamera.alertsupport.BitmapSaveTask;

/**
 * BitmapSaveTask's builder under the name the player's snapshot uses.
 */
public class BitmapSaveBuilder extends BitmapSaveTask.Builder {
}
