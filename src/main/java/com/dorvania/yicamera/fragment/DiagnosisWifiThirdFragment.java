/*
 * A diagnosis page with one "next" button: tapping it asks the host activity, through
 * FragmentListener, to switch to a ResetCameraFragment. The host is captured in onAttach only if
 * the activity implements that interface, and it is cleared again in onDetach.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.j.FragmentListener;
import com.syvolin.base.ui.BaseUiFragment;

/**
 * 故障诊断第三页
 */
public class DiagnosisWifiThirdFragment extends BaseUiFragment implements View.OnClickListener {

    private Button nextButton;

    /**
     * Non-null only while the fragment is attached to an activity that implements
     * FragmentListener.
     */
    private FragmentListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            listener = (FragmentListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Each tap builds a fresh ResetCameraFragment, so the next page never carries
                // state over from an earlier visit.
                listener.onFragmentChanged(new ResetCameraFragment());
                break;
            default:break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diagnosis_wifi_third, container, false);
        nextButton = rootView.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the fragment from keeping the detached activity alive.
        listener = null;
    }
}
