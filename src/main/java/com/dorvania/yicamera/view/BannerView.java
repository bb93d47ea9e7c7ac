/*
 * Shows a horizontally paging banner of images with a row of dot indicators, and loops endlessly
 * when given more than one banner. setBannerInfoList pads the list with a copy of the last item in
 * front and of the first item at the end. It then builds one ImageView per padded entry in
 * pageViews and one dot per real item. The adapter serves pageViews by index, and the page
 * listener jumps silently from either padding copy to its real twin, so the loop never shows an
 * edge. A Handler reposts autoScrollTask every 3000 ms; attach, focus, an idle pager or a new list
 * start it, and detach, focus loss or dragging stop it.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.RoundedCornersTransformation;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout {
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private OnPagerItemClickListener onItemClickListener;
    private LinearLayout indicatorLayout;
    /**
     * Holds one view per entry of bannerInfoList, in the same order; the adapter relies on both
     * having the same size.
     */
    private List<ImageView> pageViews = new ArrayList<>();
    private List<ImageView> indicatorViews = new ArrayList<>();
    /**
     * Padded copy of the caller's list: with more than one item it is two entries longer than the
     * dots, e.g. [A,B,C] becomes [C,A,B,C,A].
     */
    private List<BannerInfo> bannerInfoList;
    private final Handler handler = new Handler();

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        viewPager = new ViewPager(context, attrs);
        adapter = new BannerPagerAdapter();
        viewPager.setAdapter(adapter);
        LayoutParams viewpagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        viewpagerParams.gravity = Gravity.CENTER;
        // Added before the indicator row, so the row draws on top of the pages.
        addView(viewPager, viewpagerParams);

        indicatorLayout = new LinearLayout(context, attrs);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);// 设置水平方向排列
        indicatorLayout.setGravity(Gravity.CENTER);
        // The indicator row is 10dp tall, sits 6dp above the bottom edge and is centred
        // horizontally.
        LayoutParams iconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(10.0F));
        iconLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        iconLayoutParams.bottomMargin = ScreenUtils.dpToPx(6.0F);
        addView(indicatorLayout, iconLayoutParams);
    }

    /**
     * Highlights the dot at position and clears the rest; with zero or one dot it does nothing,
     * and an out-of-range position leaves every dot cleared.
     */
    private void setIndicator(int position) {
        if (indicatorViews == null || indicatorViews.size() <= 1) {
            return;
        }
        for (int i = 0; i < indicatorViews.size(); i++) {
            indicatorViews.get(i).setSelected(false);
        }
        if (position >= 0 && position < indicatorViews.size()) {
            indicatorViews.get(position).setSelected(true);
        }
    }

    public List<BannerInfo> getBannerInfoList() {
        return bannerInfoList;
    }

    public void setBannerInfoList(List<BannerInfo> list) {
        // A null or empty list only hides the banner; the previous data and pages stay in place.
        if (list == null || list.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        bannerInfoList = new ArrayList<>();
        // A single item gets no padding, no dots and no auto scroll.
        if (list.size() == 1) {
            bannerInfoList.addAll(list);
        } else {
            //用于无限轮播
            bannerInfoList.add(list.get(list.size() - 1));
            bannerInfoList.addAll(list);
            bannerInfoList.add(list.get(0));
        }
        // Fresh views for every page make getItemPosition report every old view as POSITION_NONE,
        // so the pager rebuilds each page after notifyDataSetChanged.
        pageViews.clear();
        for (int i = 0; i < bannerInfoList.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            pageViews.add(imageView);
        }
        adapter.notifyDataSetChanged();
        indicatorLayout.removeAllViews();
        indicatorViews.clear();
        if (list.size() > 1) {
            for (int i = 0; i < list.size(); i++) {
                ImageView iv = new ImageView(getContext());
                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // These margins are raw pixels, not dp.
                imageViewParams.setMargins(10, 0, 10, 0);
                iv.setImageResource(R.drawable.selector_banner_indicator);
                // The first dot starts selected to match page 1, the first real item.
                if (i == 0) {
                    iv.setSelected(true);
                }
                indicatorLayout.addView(iv, imageViewParams);
                indicatorViews.add(iv);
            }
            startAutoScroll();
            // Page 1 is the first real item, because page 0 is the padding copy of the last one.
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    public void startAutoScroll() {
        AntsLog.d("BannerView ", " schedule");
        // Cancelling the pending tick first keeps repeated calls from stacking several timers.
        handler.removeCallbacks(autoScrollTask);
        handler.postDelayed(autoScrollTask, 3000);
    }

    public void stopAutoScroll() {
        AntsLog.d("BannerView ", " unSchedule");
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AntsLog.d("BannerView ", " onAttachedToWindow");
        viewPager.addOnPageChangeListener(pageChangeListener);
        if (bannerInfoList != null && bannerInfoList.size() > 1) {
            startAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AntsLog.d("BannerView ", " onDetachedFromWindow");
        viewPager.removeOnPageChangeListener(pageChangeListener);
        stopAutoScroll();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        AntsLog.d("BannerView ", " onWindowFocusChanged");
        // An absent or single-item list never starts the timer here.
        if (bannerInfoList == null || bannerInfoList.size() <= 1) {
            return;
        }
        if (hasWindowFocus) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Landing on a padding page jumps without animation to its real twin. For [A,B,C] padded
        // to five pages, page 0 (copy of C) jumps to page 3 and selects dot 2. Page 4 (copy of A)
        // jumps to page 1 and selects dot 0. Page 2 selects dot 1. The jump fires onPageSelected
        // again for the twin, which picks the same dot.
        @Override
        public void onPageSelected(int position) {
            AntsLog.d("BannerView ", " onPageSelected " + position);
            int pageCount = pageViews.size();
            int selectedIndicator = indicatorViews.size() - 1;
            if (position == 0) {
                viewPager.setCurrentItem(pageCount - 2, false);
            } else if (position == pageCount - 1) {
                viewPager.setCurrentItem(1, false);
                selectedIndicator = 0;
            } else {
                selectedIndicator = position - 1;
            }
            setIndicator(selectedIndicator);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            AntsLog.d("BannerView ", " onPageScrollStateChanged  " + state);
            // A drag or settle stops the timer, and it restarts with a full 3000 ms once the pager
            // is idle again.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                startAutoScroll();
            } else {
                stopAutoScroll();
            }
        }
    };

    /**
     * Advances one page and reposts itself. Moving from the last real page onto the trailing copy
     * lets onPageSelected wrap back to page 1, and the modulo keeps the index within the padded
     * list. It exits without reposting once the list has one item or none, which ends the loop.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (bannerInfoList == null || bannerInfoList.size() <= 1) {
                return;
            }
            int currentItem = viewPager.getCurrentItem();
            currentItem = (currentItem + 1) % bannerInfoList.size();
            viewPager.setCurrentItem(currentItem);
            startAutoScroll();
        }
    };

    class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerInfoList == null ? 0 : bannerInfoList.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // An old view missing from pageViews yields POSITION_NONE, so the pager destroys it;
            // current views keep their index.
            return (pageViews.indexOf(object)) == -1 ? POSITION_NONE : pageViews.indexOf(object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
            // Falls back to the base class when no data or view exists for this position.
            if (bannerInfoList == null || bannerInfoList.isEmpty() || position >= bannerInfoList.size() || position >= pageViews.size()) {
                return super.instantiateItem(container, position);
            }
            final BannerInfo bannerInfo = bannerInfoList.get(position);
            ImageView imageView = pageViews.get(position);
            ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The loading drawable shows until ImageLoader delivers the image, drawn with corners
            // of radius 8.
            imageView.setImageResource(R.drawable.ic_ads_loading);
            ImageLoader.displayWithSignature(getContext(), bannerInfo.imageUrl, imageView, R.drawable.ic_ads_loading,
                    new RoundedCornersTransformation(8));
            container.addView(imageView, imageParams);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // position is the padded index: for [A,B,C], tapping A on page 1 reports 1
                        // and its copy on page 4 reports 4, while bannerInfo is the same entry.
                        onItemClickListener.onItemClick(v, position, bannerInfo);
                    }
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page's own view is removed, so pages from an older list are removed as well and
            // never looked up in pageViews.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is keyed by the ImageView that instantiateItem returned for it.
            return view == object;
        }
    }

    /**
     * Data for one banner: imageUrl is loaded into the page, and link is not read in this view but
     * reaches callers through the click listener's bannerInfo.
     */
    public static class BannerInfo {
        public String imageUrl;
        public String link;

        public BannerInfo(String imageUrl, String link, String label) {
            this.imageUrl = imageUrl;
            this.link = link;
        }
    }

    public void setOnPagerItemClickListener(OnPagerItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives taps on any page, padding copies included.
     */
    public interface OnPagerItemClickListener {
        void onItemClick(View v, int position, BannerInfo bannerInfo);
    }
}
