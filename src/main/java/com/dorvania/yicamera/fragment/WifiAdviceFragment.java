/*
 * Wi-Fi advice step of a connection diagnosis, showing a region-specific picture and offering two
 * ways forward. Reconnect restarts Wi-Fi setup in ConfigWifiActivity and finishes the current
 * activity. Next asks the host activity, through FragmentListener, to switch to a new
 * DiagnosisWifiTimeoutFragment. Each of the two clicks also reports a YiEvent through
 * StatisticHelper.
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
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.j.FragmentListener;
import com.syvolin.base.ui.BaseUiFragment;

public class WifiAdviceFragment extends BaseUiFragment implements View.OnClickListener {
    private Button btnReconnect;
    private Button btnNext;
    private ImageView ivDiagnosisPic;

    /**
     * Set only when the attaching activity implements FragmentListener, and cleared on detach; the
     * next button uses it to advance to the following step.
     */
    private FragmentListener stepListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            stepListener = (FragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stepListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diagnosis_wifi_first, container, false);

        btnReconnect = rootView.findViewById(R.id.btn_reconnect);
        ivDiagnosisPic = rootView.findViewById(R.id.iv_diagnosis_pic);
        // The picture is chosen once, when the view is built, from RegionManager.isChina(), unlike
        // the reset step, which chooses again on each resume.
        if (RegionManager.isChina()) {
            ivDiagnosisPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_diagnosis_wifi_first));
        } else {
            ivDiagnosisPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_diagnosis_wifi_first_international));
        }
        btnNext = rootView.findViewById(R.id.btn_next);

        btnReconnect.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reconnect:
                startActivity(new Intent(getActivity(), ConfigWifiActivity.class));
                // Finishing the host activity means that pressing back from Wi-Fi setup does not
                // return to this step.
                getActivity().finish();
                StatisticHelper.reportYiEventSuccess(getActivity(), YiEvent.PageWifiAdvice_ReenterWifiPwd);
                break;
            case R.id.btn_next:
                // Showing the next step is left to the host activity; this fragment only creates
                // the new fragment and passes it on.
                stepListener.onFragmentChanged(new DiagnosisWifiTimeoutFragment());
                StatisticHelper.reportYiEventSuccess(getActivity(), YiEvent.PageWifiAdvice_Next);
                break;
            default:
                break;
        }
    }
}
