package com.dorvania.yicamera.alertsupport.bitmap;

import com.dorvania.yicamera.alertsupport.BitmapSaveTask;

/**
 * BitmapSaveTask's callback under the name the player's snapshot uses.
 */
public interface BitmapSaveCallback extends BitmapSaveTask.SaveCallback {
}
