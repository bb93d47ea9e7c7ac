/*
 * Shows a full-screen intro the user swipes through before the main screen. onCreate picks
 * region-specific titles and images, builds one page view per image up front, and hands that fixed
 * list to the pager adapter. The page-change listener tracks whether the user is dragging. A drag
 * that rests on the last page starts MainActivity once and finishes this activity.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.ui.BaseActivity;

import java.util.ArrayList;

public final class WelcomeGuideActivity extends BaseActivity {
    private ViewPager viewPager;
    /**
     * Filled once by buildGuidePages; the adapter serves and re-attaches these same views rather
     * than inflating new ones.
     */
    private ArrayList<View> pageViews = new ArrayList<View>();
    private int[] guideImages;
    private String[] guideTitles;
    /**
     * Set only outside China; it stays null in China, so those pages get no indicator image.
     */
    private int[] indicatorImages;
    /**
     * isDragging follows the pager's scroll state; guideFinished makes sure the move to the main
     * screen happens only once.
     */
    boolean isDragging = false;
    boolean guideFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(R.layout.guide);
        // China gets four pages and no indicators; other regions get three pages, each with an
        // indicator image.
        if (RegionManager.isChina()) {
            guideTitles = getResources().getStringArray(R.array.guide_titles);
            getResources().getStringArray(R.array.guide_sub_titles);
            guideImages = new int[] {
                    R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3,R.drawable.guide_4
            };
        } else {
            guideTitles = getResources().getStringArray(R.array.guide_international_titles);
            indicatorImages = new int[] {
                    R.drawable.indicator_1, R.drawable.indicator_2, R.drawable.indicator_3
            };
            guideImages = new int[] {
                    R.drawable.guide_international_1, R.drawable.guide_international_2, R.drawable.guide_international_3
            };
        }

        viewPager = findViewById(R.id.viewPager);
        buildGuidePages();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // dragging past the last page leaves the guide
            if (position == guideImages.length - 1 && isDragging && positionOffsetPixels == 0) {
                // onPageScrolled fires many times during one drag, so the flag lets only the first
                // call start the main screen. With three images, this means position 2 while
                // dragging with zero pixel offset.
                if (!guideFinished) {
                    guideFinished = true;
                    goToMain();
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // True only while the finger drags; settling or idle sets it back to false.
            isDragging = state == ViewPager.SCROLL_STATE_DRAGGING;
        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed when the data set is
            // notified, so all pages are rebuilt.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Returns the prebuilt view for this position after attaching it; destroyItem only
            // detaches it, so the list keeps it for reuse.
            View view = pageViews.get(position);
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

    };

    private void buildGuidePages() {
        // Titles and indicators are indexed with the same i as images, so each array in use must
        // have at least as many entries as guideImages.
        for (int i = 0; i < guideImages.length; i++) {
            View view = View.inflate(this, R.layout.guide_international_item, null);
            ImageView iv = view.findViewById(R.id.guide_bg_iv);
            TextView tv = view.findViewById(R.id.guide_title_tv);
            ImageView indicatorImage = view.findViewById(R.id.indicator_iv);
            iv.setImageResource(guideImages[i]);
            tv.setText(guideTitles[i]);
            if (indicatorImages != null) {
                indicatorImage.setImageResource(indicatorImages[i]);
            }
            pageViews.add(view);
        }
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the guide from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
