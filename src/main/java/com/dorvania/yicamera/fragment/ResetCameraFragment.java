/*
 * Shows a diagnosis step whose button opens ResetCameraActivity, with an image and description
 * that depend on region. onCreateView inflates the layout and keeps the three views in fields, and
 * onResume fills the image and text, so it relies on onCreateView having run first.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.connection.ResetCameraActivity;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.ui.BaseUiFragment;

public class ResetCameraFragment extends BaseUiFragment {
    private Button btnReset;
    private TextView tvDescription;
    private ImageView ivDiagnosisPic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diagnosis_wifi_forth, container, false);
        btnReset = rootView.findViewById(R.id.btn_next);
        tvDescription = rootView.findViewById(R.id.tv_diagnosis_description);
        ivDiagnosisPic = rootView.findViewById(R.id.iv_diagnosis_pic);
        // The layout's shared next button is relabelled as the reset action; its click starts
        // ResetCameraActivity without finishing the host activity.
        btnReset.setText(R.string.pairing_step_resetCamera);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ResetCameraActivity.class);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The region is checked again on every resume rather than once at creation, so the picture
        // and text follow RegionManager.isChina() each time the fragment comes back to the
        // foreground.
        if (RegionManager.isChina()) {
            ivDiagnosisPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_diagnosis_error_firmware));
            tvDescription.setText(R.string.paring_bind_diagnosis_description_not_above_china);
        } else {
            ivDiagnosisPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_diagnosis_error_firmware_international));
            tvDescription.setText(R.string.pairing_update_manual);
        }
    }
}
