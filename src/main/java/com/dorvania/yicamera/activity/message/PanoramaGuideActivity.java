/*
 * Shows a swipeable guide of three pages, each pairing an image with a subtitle from a string
 * array, plus a page indicator. Pages are inflated on demand and cached in pageViews. The first
 * page shows its title block at once. On other pages it is hidden until the page is selected, then
 * fades and scales in while the title blocks of other built pages are hidden. The last page hides
 * the indicator and shows a button that closes the screen. loadGuideResources must run before
 * initView, because the adapter sizes itself from guideImages.
 */
package com.dorvania.yicamera.activity.message;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.view.IndicatorLayout;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.CenterTextView;

import java.util.ArrayList;

public class PanoramaGuideActivity extends SimpleBarRootActivity {
    private ViewPager viewPager;
    private ArrayList<View> pageViews = new ArrayList<>();
    /**
     * Pages are built lazily and kept in pageViews. destroyItem only detaches a view, so a page
     * that comes back later reuses it. A new view is stored at the index equal to its position,
     * and pages not built yet are null.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public Object instantiateItem(View container, int position) {
            View view;
            while (pageViews.size() <= position) {
                pageViews.add(null);
            }
            view = pageViews.get(position);
            if (view == null) {
                view = View.inflate(PanoramaGuideActivity.this, R.layout.guide_panorama_item, null);
                pageViews.set(position, view);
            }
            ImageView imgGuide = view.findViewById(R.id.imgGuide);
            // The title array must have at least as many entries as guideImages (three) for this
            // index to stay in range.
            imgGuide.setImageResource(guideImages[position]);
            CenterTextView textView = view.findViewById(R.id.tvGuideSubtitle);
            textView.setTextColor(getResources().getColor(R.color.black60));
            textView.setText(guideTitles[position]);
            // Titles start hidden on every page but the first; onPageSelected reveals them.
            if (0 != position) {
                view.findViewById(R.id.llTitle).setVisibility(View.INVISIBLE);
            }
            // Only the last page gets the button, and it finishes the activity.
            if (position == guideImages.length - 1) {
                Button btnStart = view.findViewById(R.id.btnStart);
                btnStart.setText(R.string.system_got);
                btnStart.setTextColor(getResources().getColor(R.color.video_backup_tutorial_dot));
                btnStart.setVisibility(View.VISIBLE);
                btnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged
        // and instantiate it again; the cached views are reused.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    };
    private IndicatorLayout pageIndicator;
    private int[] guideImages;
    private String[] guideTitles;

    private void setupPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The indicator is hidden on the last page, where the button takes its place.
                pageIndicator.setVisibility((position == guideImages.length - 1) ? View.INVISIBLE : View.VISIBLE);
                View view = pageViews.get(position);
                final View titleLayout = view.findViewById(R.id.llTitle);
                titleLayout.setAlpha(0);
                titleLayout.setVisibility(View.VISIBLE);

                // Unbuilt slots are null and are skipped.
                for (int i = 0; i < pageViews.size(); i++) {
                    if (pageViews.get(i) == null)
                        continue;
                    final View tapLayout = pageViews.get(i).findViewById(R.id.llTitle);
                    if (i != position)
                        tapLayout.setVisibility(View.INVISIBLE);
                }
                // Alpha and both scales go from 0 to 1 over 500 ms with deceleration, so the title
                // grows out of nothing.
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(titleLayout,
                        PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));
                animator.setDuration(500);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
            }
        });
    }

    private void loadGuideResources() {
        // The length of this array sets the page count, and its order sets the page order.
        guideImages = new int[]{R.drawable.panorama_guide1, R.drawable.panorama_guide2, R.drawable.panorama_guide3};
        guideTitles = getResources().getStringArray(R.array.panorama_guide_title);
    }

    private void initView() {
        viewPager = findViewById(R.id.vpBackupTutorial);
        pageIndicator = findViewById(R.id.pageIndicator);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        setupPageListener();
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setVisibility(View.VISIBLE);
        pageIndicator.setIndicatorColor(getResources().getColor(R.color.video_backup_tutorial_dot));
        pageIndicator.setImageResourceID(R.drawable.dian_video_backup);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_backup_check_tutorial);
        setTitleBarBackground(R.color.white);
        setNavigationIcon(R.drawable.ic_back_video_backup);

        // Resources are loaded first, because setAdapter in initView makes the pager ask getCount,
        // which reads guideImages.
        loadGuideResources();
        initView();
    }

}
