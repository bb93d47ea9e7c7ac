/*
 * Shows a paged walkthrough of three router images with titles, where the last page's button
 * closes the screen. onCreate styles the title bar, then loadGuideData fills the titles and image
 * ids, and initView connects a ViewPager with TutorialPagerAdapter and hooks the IndicatorLayout
 * to that pager. The adapter keeps one inflated view per page in pageViews and rebinds it each
 * time the page is instantiated. The back key and the navigation icon both just finish.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.view.IndicatorLayout;
import com.syvolin.base.ui.SimpleBarRootActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CameraVideoBackupCheckTutorialActivity extends SimpleBarRootActivity {

	/**
	 * Indexed by page position, so it needs at least as many entries as guideImages, whose length
	 * sets the page count.
	 */
	private String[] guideTitles;

	private int[] guideImages;
	private ViewPager viewPager;
	private IndicatorLayout indicatorLayout;
	/**
	 * Per-page view cache that grows on demand, with null slots for pages not yet inflated.
	 */
	private ArrayList<View> pageViews = new ArrayList<>();

	/**
	 * Must run before initView, because the adapter's getCount reads guideImages once the pager is
	 * given the adapter.
	 */
	private void loadGuideData() {
		guideTitles = getResources().getStringArray(R.array.check_video_backup_guide_titles);
		guideImages = new int[]{
				R.drawable.router1,
				R.drawable.router2,
				R.drawable.router3,
		};
	}

	private void initView() {
		viewPager = findView(R.id.vpBackupTutorial);
		indicatorLayout = findView(R.id.pageIndicator);
		viewPager.setAdapter(new TutorialPagerAdapter());
		viewPager.setCurrentItem(0);
		indicatorLayout.setVisibility(View.VISIBLE);
		indicatorLayout.setIndicatorColor(getResources().getColor(R.color.video_backup_tutorial_dot));
		indicatorLayout.setImageResourceID(R.drawable.dian_video_backup);
		indicatorLayout.setViewPager(viewPager);
	}

	@Override
	public void onBackPressed() {
		// Sends the back key through the navigation handler so both ways out of the screen take
		// the same path.
		onNavigationIconClick(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_video_backup_check_tutorial);
		setTitleBarBackground(R.color.video_backup_tutorial);
		setNavigationIcon(R.drawable.ic_back_video_backup);
		hideBaseLine(true);
		loadGuideData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onNavigationIconClick(View view) {
		finish();
	}

	/**
	 * 新手引导数据适配器.
	 */
	private class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view leaves the container but stays in pageViews, so the page is reused the next
			// time it is instantiated.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return guideImages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View inflateView;
			// Pads the cache with nulls up to this position so the get and set calls below cannot
			// go out of range. For example, a first call for position 2 on an empty list adds
			// three nulls.
			while (pageViews.size() <= position) {
				pageViews.add(null);
			}
			inflateView = pageViews.get(position);
			if (inflateView == null) {
				inflateView = View.inflate(CameraVideoBackupCheckTutorialActivity.this, R.layout.activity_camera_video_backup_check_tutorial_item, null);
				pageViews.set(position, inflateView);
			}
			ImageView imgGuideCheckVideo = inflateView.findViewById(R.id.imgGuideCheckVideo);
			imgGuideCheckVideo.setBackgroundResource(guideImages[position]);
			TextView tvGuide = inflateView.findViewById(R.id.tvGuideTitle);
			tvGuide.setText(guideTitles[position]);
			Button btnNext = inflateView.findViewById(R.id.btnNext);
			// Only the last page gets the closing button; every other page's button moves forward
			// one page.
			if (position == guideImages.length - 1) {
				btnNext.setText(getString(R.string.system_got));
				btnNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} else {
				final int finalPosition = position + 1;
				btnNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Calls ViewPager's non-public setCurrentItemInternal through
							// reflection to scroll smoothly to the next page with a velocity of
							// 1500. If the lookup or the call fails, the exception is only printed
							// and the page stays where it is.
							Method method = viewPager.getClass().getDeclaredMethod("setCurrentItemInternal", int.class, boolean.class, boolean.class, int.class);
							method.setAccessible(true);
							method.invoke(viewPager, finalPosition, true, false, 1500);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			container.addView(inflateView);
			return inflateView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity works here because instantiateItem returns the page view itself as the key
			// object.
			return view == object;
		}
	}
}
