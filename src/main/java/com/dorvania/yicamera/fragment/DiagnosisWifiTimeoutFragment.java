/*
 * Shows the timeout screen of the Wi-Fi diagnosis, with a fixed picture and two buttons. Next asks
 * the host activity, kept as FragmentListener between onAttach and onDetach, to show
 * DiagnosisWifiSecondFragment. Reconnect starts ConfigWifiActivity and finishes the current
 * activity.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.connection.ConfigWifiActivity;
import com.dorvania.yicamera.j.FragmentListener;
import com.syvolin.base.ui.BaseUiFragment;

public class DiagnosisWifiTimeoutFragment extends BaseUiFragment implements View.OnClickListener{
    private ImageView ivDiagnosisPic;
    private Button btnReconnect;
    private Button btnNext;
    private FragmentListener navigator;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            navigator = ((FragmentListener) activity);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                navigator.onFragmentChanged(new DiagnosisWifiSecondFragment());
                break;
            case R.id.btn_reconnect:
                // Finishing the host after starting the Wi-Fi setup screen means the diagnosis
                // screens are not left behind it on the back stack.
                startActivity(new Intent(getActivity(), ConfigWifiActivity.class));
                getActivity().finish();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide btn_reconnect, iv_diagnosis_pic and btn_next, because each is
        // used right after it is looked up.
        View view = inflater.inflate(R.layout.fragment_diagnosis_wifi_new_second, container, false);
        btnReconnect = view.findViewById(R.id.btn_reconnect);
        ivDiagnosisPic = view.findViewById(R.id.iv_diagnosis_pic);
        ivDiagnosisPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_diagnosis_timeout));
        btnNext = view.findViewById(R.id.btn_next);
        btnReconnect.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }
}
