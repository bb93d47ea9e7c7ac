/*
 * Compound control for a camera's white light. Tapping either light icon toggles a panel with on,
 * auto and off options. Choosing an option highlights it at once, records lightMode and sends the
 * value through the CameraCommandHelper. When the camera answers, the reported switch_light value
 * is painted again through updateLightState, so the device's answer replaces the local choice on
 * screen. Without a helper set through setCameraCommandHelper, only the display changes.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class WhiteLightControlView extends LinearLayout implements View.OnClickListener {

    private TextView lightOnText;
    private TextView lightAutoText;
    private TextView lightOffText;
    private ImageView lightIcon;
    private ImageView lightIconBottom;
    private RelativeLayout contentLayout;
    private boolean expanded;
    /**
     * 0 off, 1 on, 2 auto; set from taps only, not from the camera's response.
     */
    public int lightMode;
    private CameraCommandHelper cameraHelper;

    public WhiteLightControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void sendLightSwitch(final int lightType) {
        // With no helper set, nothing is sent and no error is raised.
        if (cameraHelper != null) {
            cameraHelper.setSwitchLight(lightType, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                    AntsLog.e("WhiteLightControlView", "onResult:" + (int) result.switch_light);
                    updateLightState(result.switch_light);
                }

                @Override
                public void onError(int error) {
                    // On error only a log line is written; the highlighted option and lightMode
                    // keep the local choice.
                    AntsLog.e("WhiteLightControlView", "onError:" + error);
                }
            });
        }
    }

    private void initViews(Context context) {
        // Attaching to this view makes the layout's children children of this LinearLayout, and
        // the returned view is this same view.
        View view = LayoutInflater.from(context).inflate(R.layout.white_light_control_view, this, true);
        lightOnText = view.findViewById(R.id.tv_light_on);
        lightOnText.setOnClickListener(this);
        lightAutoText = view.findViewById(R.id.tv_light_auto);
        lightAutoText.setOnClickListener(this);
        lightOffText = view.findViewById(R.id.tv_light_off);
        lightOffText.setOnClickListener(this);
        lightIcon = view.findViewById(R.id.iv_light);
        lightIcon.setOnClickListener(this);
        lightIconBottom = view.findViewById(R.id.iv_light_bottom);
        lightIconBottom.setOnClickListener(this);
        contentLayout = view.findViewById(R.id.rl_content);
    }

    /**
     * 0 selects off, 1 on and 2 auto, highlighting that option in yellow and the others in white;
     * any other value changes nothing. The first check stands apart from the else-if chain, but
     * the values exclude each other, so at most one branch runs.
     */
    public void updateLightState(int lightState) {
        if (lightState == 0) {
            lightIcon.setImageResource(R.drawable.ic_light_off);
            lightIconBottom.setImageResource(R.drawable.ic_light_off);

            lightAutoText.setTextColor(Color.WHITE);
            lightOnText.setTextColor(Color.WHITE);
            lightOffText.setTextColor(Color.parseColor("#FFD50A"));
        }
        if (lightState == 1) {
            lightIcon.setImageResource(R.drawable.ic_light_on);
            lightIconBottom.setImageResource(R.drawable.ic_light_on);

            lightAutoText.setTextColor(Color.WHITE);
            lightOnText.setTextColor(Color.parseColor("#FFD50A"));
            lightOffText.setTextColor(Color.WHITE);
        } else if (lightState == 2) {
            lightIcon.setImageResource(R.drawable.ic_light_auto);
            lightIconBottom.setImageResource(R.drawable.ic_light_auto);

            lightOnText.setTextColor(Color.WHITE);
            lightOffText.setTextColor(Color.WHITE);
            lightAutoText.setTextColor(Color.parseColor("#FFD50A"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_light_on:
                lightMode = 1;
                updateLightState(1);
                // The display is updated before the command is sent, so it shows the choice even
                // if the command fails.
                sendLightSwitch(lightMode);
                break;
            case R.id.tv_light_auto:
                lightMode = 2;
                updateLightState(2);
                sendLightSwitch(lightMode);
                break;
            case R.id.tv_light_off:
                lightMode = 0;
                updateLightState(0);
                sendLightSwitch(lightMode);
                break;
            case R.id.iv_light:
            case R.id.iv_light_bottom:
                // Both icons share this toggle: from collapsed, a tap shows the option panel and
                // hides the bottom icon, and the next tap reverses it.
                expanded = !expanded;
                if (expanded) {
                    contentLayout.setVisibility(VISIBLE);
                    lightIconBottom.setVisibility(GONE);
                } else {
                    contentLayout.setVisibility(GONE);
                    lightIconBottom.setVisibility(VISIBLE);
                }
                break;
        }
    }

    public void setCameraCommandHelper(CameraCommandHelper commandHelper) {
        this.cameraHelper = commandHelper;
    }
}
