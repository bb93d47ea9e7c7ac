/*
 * Shows the second step of a Wi-Fi diagnosis: a region-specific picture and a Next button that
 * asks the host activity to show the following step. The host is kept as FragmentListener from
 * onAttach to onDetach. In China the next step is DiagnosisWifiThirdFragment, and elsewhere it is
 * ResetCameraFragment.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.j.FragmentListener;
import com.syvolin.base.ui.BaseUiFragment;

public class DiagnosisWifiSecondFragment extends BaseUiFragment implements View.OnClickListener{
    private ImageView ivDiagnosisPic;
    private Button btnNext;
    private FragmentListener navigator;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host that implements FragmentListener is kept. Otherwise navigator stays null.
        if (activity instanceof FragmentListener) {
            navigator = ((FragmentListener) activity);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                if (RegionManager.isChina()) {
                    navigator.onFragmentChanged(new DiagnosisWifiThirdFragment());
                } else {
                    navigator.onFragmentChanged(new ResetCameraFragment());
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnosis_wifi_second, container, false);
        ivDiagnosisPic = view.findViewById(R.id.iv_diagnosis_pic);
        // This is the same region test as in onClick, so the picture shown matches the step that
        // Next leads to.
        if (RegionManager.isChina()) {
            ivDiagnosisPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_diagnosis_wifi_second));
        } else {
            ivDiagnosisPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_diagnosis_wifi_second_international));
        }
        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        navigator = null;
    }
}
