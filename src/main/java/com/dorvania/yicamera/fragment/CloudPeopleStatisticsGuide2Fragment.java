/*
 * Middle page of a ViewPager guide. Back returns to index 0 and the setting button moves forward
 * to index 2, both without the scroll animation. Both buttons rely on the pager given through
 * setViewPager and do nothing while it is null. Unlike the first page, this back button never
 * finishes the activity.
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

public class CloudPeopleStatisticsGuide2Fragment extends BaseUiFragment implements View.OnClickListener {
    private ImageView btnBack2;
    private Button btnSetting2;

    private ViewPager viewPager;

    /**
     * Must be set by the owner before either button can change pages.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Going back stays inside the pager instead of closing the screen.
            case R.id.btnBack2:
                if (viewPager != null) {
                    viewPager.setCurrentItem(0, false);
                }
                break;
            case R.id.btnSetting2:
                if (viewPager != null) {
                    // Skips past index 1 to the page after this one.
                    viewPager.setCurrentItem(2, false);
                }
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cloud_people_statistics_guide2, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnBack2 = findView(R.id.btnBack2);
        btnSetting2 = findView(R.id.btnSetting2);

        btnBack2.setOnClickListener(this);
        btnSetting2.setOnClickListener(this);
    }

}
