/*
 * Walks the user through a two-screen cable setup guide, then hands off to device discovery.
 * onCreate fills in the first screen, each btn_next click moves currentStep forward, and the
 * second click opens CableNSDActivity and closes this screen.
 */
package com.dorvania.yicamera.activity.cable;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.connection.CameraConnectionRootActivity;

public class CableBindTutorialActivity extends CameraConnectionRootActivity {

    private TextView guideText;
    private TextView guideSubText;
    private ImageView guideImage;
    /**
     * Index of the guide screen on display: 0 for the first screen and 1 for the second. No other
     * value is ever set.
     */
    private int currentStep = 0;


    @Override
    public void onClick(View v) {
        // The parent's click handling runs first, so any ids it handles keep working here.
        super.onClick(v);
        if (v.getId() == R.id.btn_next) {
            if (currentStep == 0) {
                currentStep = 1;
                guideText.setText(R.string.camera_cable_connection_tutorial_2);
                guideSubText.setText(R.string.camera_cable_connection_tutorial_1_1);
                // The second screen keeps the first sub-text but hides it with INVISIBLE, so it
                // still takes up its space in the layout.
                guideSubText.setVisibility(View.INVISIBLE);
                guideImage.setImageResource(R.drawable.camera_cable_connection_2);
            } else if (currentStep == 1) {
                //step2
                toActivity(CableNSDActivity.class);
                // Finishing drops the tutorial from the back stack, so Back from discovery does
                // not return here.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cable_bind_tutorial);
        setTitle(R.string.pairing_step_setupCamera);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        guideText = findView(R.id.tvGuide);
        guideSubText = findView(R.id.tvGuide_1);
        guideImage = findView(R.id.ivGuide);

        guideText.setText(R.string.camera_cable_connection_tutorial_1);
        guideSubText.setText(R.string.camera_cable_connection_tutorial_1_1);
        guideImage.setImageResource(R.drawable.camera_cable_connection_3);

        findView(R.id.btn_next).setOnClickListener(this);
    }
}
