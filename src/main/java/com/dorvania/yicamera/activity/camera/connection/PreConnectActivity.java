package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;

/**
 * First step for the models that need preparing before the voice prompt (h30, h30ga): power the
 * camera and wait for its light, then go on to the wait screen.
 */
public class PreConnectActivity extends CameraConnectionRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_connect);
        setTitle(R.string.pairing_step_setupCamera);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        findViewById(R.id.btnPreConnectNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(WaitConnectionActivity.class);
                finish();
            }
        });
    }
}
