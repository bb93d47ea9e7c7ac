/*
 * Charging step of the pairing flow, reached from the type picker for code w102: it shows the
 * charge layout, and its next button opens WaitConnectionActivity and finishes this screen, so
 * back from there skips it.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;

/**
 * 充电连接Activity
 */

public class ChargeConnectionActivity extends CameraConnectionRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_connect);
        setTitle(R.string.pairing_step_setupCamera);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        View next = findViewById(R.id.charge_connect_next_btn);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(WaitConnectionActivity.class);
                finish();
            }
        });
    }

}
