/*
 * First page of a ViewPager guide. Its back button finishes the host activity, and its setting
 * button jumps straight to page index 1. The owner must hand in the pager through setViewPager;
 * until then the setting button does nothing. The buttons are looked up and given this fragment as
 * their click listener once the layout has been created.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.BaseUiFragment;

public class CloudPeopleStatisticsGuide1Fragment extends BaseUiFragment implements View.OnClickListener {
    private ImageView btnBack1;
    private Button btnSetting1;

    private ViewPager viewPager;

    /**
     * Only stores the reference, and onClick reads it at click time, so it can be set before or
     * after the view exists.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack1:
                // Null when the fragment is detached, in which case the click is ignored.
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            case R.id.btnSetting1:
                if (viewPager != null) {
                    // Index 1 is the second page; false switches pages without the scroll
                    // animation.
                    viewPager.setCurrentItem(1, false);
                }
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cloud_people_statistics_guide1, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnBack1 = findView(R.id.btnBack1);
        btnSetting1 = findView(R.id.btnSetting1);

        btnBack1.setOnClickListener(this);
        btnSetting1.setOnClickListener(this);
    }

}
