/*
 * Shows a tip page whose scan animation is chosen from the model stored in
 * FirmwareCompat.productKey, which the scanner sets before binding. The OK button, the navigation
 * icon and back all just finish. OK also reports a tap event, and every pause reports how long the
 * page was shown.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config2.FirmwareCompat;

public class BarcodeTipsActivity extends CameraConnectionRootActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_tips);
        setTitle(R.string.pairting_step_camera);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));
        findView(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                StatisticHelper.reportYiEventSuccess(BarcodeTipsActivity.this, YiEvent.PageQRCodeTips_IKnow);
            }
        });

        // Models not listed keep the layout's own image.
        final ImageView scanImage = findView(R.id.ivScanAnim);

        if ("yunyi.camera.v1".equals(FirmwareCompat.productKey)) {
            scanImage.setImageResource(R.drawable.img_scan_barcode_g1);
        } else if ("yunyi.camera.htwo1".equals(FirmwareCompat.productKey)) {
            scanImage.setImageResource(R.drawable.img_scan_barcode_g2);
        } else if ("h19".equals(FirmwareCompat.productKey)) {
            scanImage.setImageResource(R.drawable.img_scan_barcode_g3);
        } else if ("yunyi.camera.mj1".equals(FirmwareCompat.productKey)){
            scanImage.setImageResource(R.drawable.img_scan_barcode_g4);
        } else if ("h20".equals(FirmwareCompat.productKey)) {
            scanImage.setImageResource(R.drawable.img_scan_barcode_g5);
        } else if ("yunyi.camera.y20".equals(FirmwareCompat.productKey)){
            scanImage.setImageResource(R.drawable.img_scan_barcode_g6);
        } else if ("y10".equals(FirmwareCompat.productKey)) {
            scanImage.setImageResource(R.drawable.img_scan_barcode_g7);
        } else if ("y19".equals(FirmwareCompat.productKey)) {
            scanImage.setImageResource(R.drawable.img_scan_barcode_g9);
        } else if ("h30".equals(FirmwareCompat.productKey)) {
            scanImage.setImageResource(R.drawable.img_scan_barcode_g8);
        }

        // Started in a posted runnable so the AnimationDrawable runs once the view is laid out.
        // The cast requires every image used here, including the layout default, to be an
        // AnimationDrawable.
        scanImage.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable runAnim = (AnimationDrawable) scanImage.getDrawable();
                // Does not restart an animation that is already running.
                if (!runAnim.isRunning())
                    runAnim.start();
            }
        });
    }

    @Override
    public void onNavigationIconClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pageDuration comes from the base class and is reported on every pause, not only when
        // leaving.
        StatisticHelper.reportYiEventDuration(this, YiEvent.PageQRCodeTips, pageDuration);
    }
}
