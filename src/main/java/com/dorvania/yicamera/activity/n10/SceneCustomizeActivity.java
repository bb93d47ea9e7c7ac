/*
 * Shows a static screen: it only sets the activity_scene_customize layout and a title string, with
 * no handlers of its own.
 */
package com.dorvania.yicamera.activity.n10;

import android.os.Bundle;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class SceneCustomizeActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_customize);
        setTitle(R.string.camera_w10_PIR_scheduleCustom);
    }
}
