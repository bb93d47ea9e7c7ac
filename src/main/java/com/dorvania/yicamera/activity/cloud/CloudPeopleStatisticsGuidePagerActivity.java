/*
 * Shows a full-screen, three-page guide: two guide fragments followed by the monitor-area
 * fragment, in a pager whose swiping is turned off. Every fragment is handed the pager, so it can
 * move between pages itself. The inner adapter does not use a fragment pager adapter. It adds each
 * fragment to the FragmentManager itself, uses the fragment's view as the page, and calls onPause
 * and onResume on the outgoing and incoming fragments when the page changes.
 */
package com.dorvania.yicamera.activity.cloud;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.fragment.CloudPeopleStatisticsGuide1Fragment;
import com.dorvania.yicamera.fragment.CloudPeopleStatisticsGuide2Fragment;
import com.dorvania.yicamera.fragment.MonitorAreaFragment;
import com.dorvania.yicamera.view.ScrollableViewPager;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class CloudPeopleStatisticsGuidePagerActivity extends BaseActivity implements View.OnClickListener {

    private ScrollableViewPager viewPager;

    public List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cloud_people_statistics_guide_pager);
        initView();
    }

    @Override
    public void onClick(View v) {
    }

    private void initView(){
        viewPager = (ScrollableViewPager) findView(R.id.vpPeopleStatisticsGuide);
        viewPager.setScrollable(false);
        // A limit of 1 keeps one neighbouring page on each side in the pager.
        viewPager.setOffscreenPageLimit(1);

        CloudPeopleStatisticsGuide1Fragment guide1Fragment = new CloudPeopleStatisticsGuide1Fragment();
        CloudPeopleStatisticsGuide2Fragment guide2Fragment = new CloudPeopleStatisticsGuide2Fragment();

        MonitorAreaFragment monitorAreaFragment = new MonitorAreaFragment();

        // The order of this list is the page order: the two guides come first and the monitor area
        // last.
        fragments.add(guide1Fragment);
        fragments.add(guide2Fragment);
        fragments.add(monitorAreaFragment);

        guide1Fragment.setViewPager(viewPager);
        guide2Fragment.setViewPager(viewPager);
        monitorAreaFragment.setViewPager(viewPager);

        // The adapter's constructor already sets itself on the pager and registers as its
        // page-change listener, so this call sets the same adapter again.
        viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager(), viewPager, fragments));
        viewPager.setCurrentItem(0);
    }

    private class GuidePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private List<Fragment> fragments;
        /**
         * Index of the page last selected. It starts at 0 to match setCurrentItem(0) and tells
         * onPageSelected which fragment to pause.
         */
        private int currentPosition = 0;
        private FragmentManager fragmentManager;
        private ViewPager viewPager;

        public GuidePagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
            this.fragments = fragments;
            this.fragmentManager = fragmentManager;
            this.viewPager = viewPager;
            viewPager.setAdapter(this);
            viewPager.addOnPageChangeListener(this);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view leaves the pager, while the fragment stays added, so instantiateItem
            // later puts the same view back without a new transaction.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = fragments.get(position);
            // The fragment is added without a container and tagged with its class name.
            // executePendingTransactions runs the add right away so that its view exists; without
            // it, getView() below would still be null on first use.
            if (!fragment.isAdded()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(fragment, fragment.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
            // The view is added only when it has no parent, which keeps it from being attached
            // twice when the pager asks again for a page it still holds.
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView());
            }
            return fragment.getView();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the fragment's view itself, as returned by
            // instantiateItem.
            return view == object;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            AntsLog.d("CloudPeopleStatisticsGuidePagerActivity", "onPageSelected i=" + position);
            AntsLog.d("CloudPeopleStatisticsGuidePagerActivity", "onPageSelected currentPageIndex=" + currentPosition);
            // Lifecycle calls are made directly, not by the FragmentManager. Moving from page 0 to
            // page 1 calls onPause on fragment 0 and, if fragment 1 is added, onResume on it.
            fragments.get(currentPosition).onPause();
            if (fragments.get(position).isAdded()) {
                fragments.get(position).onResume();
            }
            currentPosition = position;
        }
    }
}
