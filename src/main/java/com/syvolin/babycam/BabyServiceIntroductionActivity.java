/*
 * Presents an introduction screen for the baby service: tapping the buy button passes the injected
 * DeviceManager to BabyServiceManager.activeService, and tapping back closes the activity.
 * onCreate fills fields from BabyModuleManager.babyCamComponent, inflates the layout and routes
 * both buttons to this class's onClick. showNoDeviceTip builds a separate centered dialog whose
 * only button dismisses it.
 */
package com.syvolin.babycam;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.util.ScreenUtils;

public class BabyServiceIntroductionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by the component in onCreate and handed on when the buy button is tapped.
     */
    DeviceManager deviceManager;

    private void showNoDeviceTip() {
        Dialog dialog = new Dialog(BabyServiceIntroductionActivity.this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_baby_service_nobabydevice, null);
        TextView textView = view.findViewById(R.id.ok);
        textView.setText(R.string.baby_diary_activateText2);
        dialog.setContentView(view);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Window attributes are changed after setContentView so the inflated view sits in a fixed
        // 259 by 361 dp window, converted to pixels for the current display.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ScreenUtils.dpToPxInt(259f, this);
        lp.height = ScreenUtils.dpToPxInt(361f, this);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawableResource(R.drawable.bg_corner8_ffffffff);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tvBuyBaby) {
            BabyServiceManager.activeService(this, deviceManager);
        } else if (id == R.id.ivBack) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes before the listeners are attached, so deviceManager is already set when
        // onClick can run.
        BabyModuleManager.babyCamComponent.inject(this);
        setContentView(R.layout.activit_baby_service_introduction);
        findView(R.id.tvBuyBaby).setOnClickListener(this);
        findView(R.id.ivBack).setOnClickListener(this);
    }
}
