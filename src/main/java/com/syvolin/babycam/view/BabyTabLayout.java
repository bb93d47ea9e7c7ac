/*
 * Keeps one selection, selectedTab, which clicks, pager page changes and callers all change
 * through selectTab. A tab click calls selectTab, which moves the pager; the pager's
 * onPageSelected then finds that tab already selected and stops, while a swipe enters from the
 * pager side. Tab views sit in one horizontal strip, and each tab's position equals its index in
 * tabs. setupWithViewPager reads the pager's adapter once, so the adapter must be set before that
 * call.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of baby tabs above the baby pages: one tab per page of the ViewPager it is set up with,
 * rebuilt whenever the pager's adapter changes, plus any tab the caller adds. A tab shows its
 * custom view (or its icon); tapping it selects it, and a selected page tab moves the pager. As with
 * the Material tab row, the first tab added to an empty row is selected.
 */
public class BabyTabLayout extends HorizontalScrollView {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final BabyTabLayout parent;
        private final LinearLayout view;
        private View customView;
        private Drawable icon;
        private Object tag;
        /**
         * Is -1 while the tab is in no row; addTab sets it and removeAllTabs resets it.
         */
        private int position = -1;

        Tab(BabyTabLayout parent) {
            this.parent = parent;
            this.view = new LinearLayout(parent.getContext());
            this.view.setGravity(android.view.Gravity.CENTER);
            int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
            this.view.setPadding(pad, pad, pad, pad);
            this.view.setOnClickListener(v -> select());
        }

        public Tab setCustomView(int layoutResId) {
            // Inflated against the tab's view without attaching, so the layout gets LinearLayout
            // params and setCustomView adds it once.
            return setCustomView(LayoutInflater.from(parent.getContext()).inflate(layoutResId, view, false));
        }

        public Tab setCustomView(View custom) {
            // Clears the old content, an icon image included; a null view leaves the tab empty
            // unless an icon is then drawn.
            view.removeAllViews();
            customView = custom;
            if (custom != null) {
                view.addView(custom);
            }
            updateIcon();
            return this;
        }

        public View getCustomView() {
            return customView;
        }

        public Tab setIcon(int resId) {
            return setIcon(parent.getContext().getResources().getDrawable(resId, parent.getContext().getTheme()));
        }

        public Tab setIcon(Drawable drawable) {
            icon = drawable;
            updateIcon();
            return this;
        }

        public Drawable getIcon() {
            return icon;
        }

        private void updateIcon() {
            if (icon == null) {
                return;
            }
            // With a custom view, the icon goes only into its ImageView with id android.R.id.icon
            // and is otherwise not shown; with no custom view, a plain ImageView replaces the
            // tab's content.
            View iconView = customView != null ? customView.findViewById(android.R.id.icon) : null;
            if (iconView instanceof ImageView) {
                ((ImageView) iconView).setImageDrawable(icon);
            } else if (customView == null) {
                ImageView image = new ImageView(parent.getContext());
                image.setImageDrawable(icon);
                view.removeAllViews();
                view.addView(image);
            }
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Object getTag() {
            return tag;
        }

        public int getPosition() {
            return position;
        }

        public boolean isSelected() {
            return parent.selectedTab == this;
        }

        public void select() {
            parent.selectTab(this);
        }
    }

    private final LinearLayout strip;
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selectedTab;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateFromPagerAdapter();
        }
    };
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Pages without a tab are ignored, and a change started by selectTab, which has
            // already set selectedTab, does not select again.
            if (position >= 0 && position < tabs.size() && selectedTab != tabs.get(position)) {
                selectTab(tabs.get(position));
            }
        }
    };

    public BabyTabLayout(Context context) {
        this(context, null);
    }

    public BabyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.remove(listener);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        // Only the first tab of an empty row is selected; later ones join unselected.
        addTab(tab, tabs.isEmpty());
    }

    public void addTab(Tab tab, boolean setSelected) {
        tab.position = tabs.size();
        tabs.add(tab);
        // A tab's view can be in the strip only once: adding the same tab again makes addView
        // throw, since the view already has a parent.
        strip.addView(tab.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (setSelected) {
            tab.select();
        }
    }

    public void removeAllTabs() {
        // Drops the selection without telling listeners, so a rebuild reports no onTabUnselected.
        strip.removeAllViews();
        for (Tab tab : tabs) {
            tab.position = -1;
        }
        tabs.clear();
        selectedTab = null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public int getSelectedTabPosition() {
        return selectedTab != null ? selectedTab.position : -1;
    }

    /**
     * Selects tab (null clears the selection). Selecting the selected tab again reports a reselect.
     */
    public void selectTab(Tab tab) {
        Tab current = selectedTab;
        if (current == tab) {
            if (current != null) {
                // Listeners run from last added to first, which also lets one remove itself during
                // a callback without skipping the others.
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    listeners.get(i).onTabReselected(tab);
                }
            }
            return;
        }
        if (current != null) {
            // While onTabUnselected runs, selectedTab still holds the old tab, so its isSelected()
            // still returns true although its view is already unselected.
            current.view.setSelected(false);
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onTabUnselected(current);
            }
        }
        // Set before the pager moves, so the onPageSelected that setCurrentItem triggers sees this
        // tab as selected and does not loop back.
        selectedTab = tab;
        if (tab != null) {
            tab.view.setSelected(true);
            // Tabs past the adapter's page count, such as extra tabs a caller added, are selected
            // without moving the pager.
            if (viewPager != null && pagerAdapter != null && tab.position >= 0
                    && tab.position < pagerAdapter.getCount() && viewPager.getCurrentItem() != tab.position) {
                viewPager.setCurrentItem(tab.position);
            }
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onTabSelected(tab);
            }
        }
    }

    /**
     * One tab per page of the pager's adapter, rebuilt each time the adapter reports a change.
     */
    public void setupWithViewPager(ViewPager pager) {
        // The old pager and adapter are detached first, or they would keep selecting tabs and
        // rebuilding this row; a null pager leaves the row empty.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(adapterObserver);
        }
        viewPager = pager;
        pagerAdapter = pager != null ? pager.getAdapter() : null;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
        }
        if (pagerAdapter != null) {
            pagerAdapter.registerDataSetObserver(adapterObserver);
        }
        populateFromPagerAdapter();
    }

    private void populateFromPagerAdapter() {
        removeAllTabs();
        if (pagerAdapter == null) {
            return;
        }
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Rebuilt tabs have no custom view or icon, so anything set on the previous tabs, and
            // any extra tabs, are gone after each adapter change.
            addTab(newTab(), false);
        }
        if (viewPager != null && count > 0) {
            int current = viewPager.getCurrentItem();
            if (current >= 0 && current < count) {
                // With 3 pages and the pager on page 1, tab 1 is selected and listeners hear only
                // onTabSelected, since removeAllTabs already cleared the old selection; the pager
                // is not moved because it is already there.
                selectTab(getTabAt(current));
            }
        }
    }
}
