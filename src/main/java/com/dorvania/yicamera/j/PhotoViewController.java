/*
 * Declares seek, index lookup, visibility, refresh, zoom and release operations for a
 * PhotoView-based viewer, with times passed as long values and a PhotoView snap callback that can
 * be registered.
 */
package com.dorvania.yicamera.j;

import android.widget.RadioButton;

import com.xiaomi.fastvideo.PhotoView;

public interface PhotoViewController {
    void seekTo(long millis);
    int findIndexByTime(long millis);
    void reset();
    void show();
    void hide();
    void refresh();
    int getCurrentIndex();
    RadioButton getRadioButton(int index);
    void setSnapCallback(PhotoView.PhotoSnapCallback callback);
    void setZoomEnabled(boolean enable);
    boolean isPlaying();
    void release();
}
