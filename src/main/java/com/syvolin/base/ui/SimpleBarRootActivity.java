package com.syvolin.base.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.syvolin.base.R;
import com.syvolin.base.util.ScreenUtils;

/**
 * Activity with the shared title bar (activity_simple_bar_root, the same root as
 * SimpleBarFragment): a back icon, a centred title with an optional subtitle, a row of menu
 * items on the right and a line under the bar. setContentView puts the subclass's layout under
 * the bar. The bar exists from onCreate on, so it can be styled before setContentView.
 */
public class SimpleBarRootActivity extends BaseActivity implements View.OnClickListener {

    protected Toolbar titleBar;
    private View rootView;
    private ImageView navIcon;
    private TextView titleView;
    private TextView subTitleView;
    private LinearLayout menuLayout;
    private View baseLine;
    private ViewStub contentStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_simple_bar_root);
        rootView = findViewById(R.id.layout_root);
        titleBar = findViewById(R.id.barTitle);
        navIcon = titleBar.findViewById(R.id.ivNavigation);
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationIconClick(v);
            }
        });
        titleView = titleBar.findViewById(R.id.tvTitle);
        subTitleView = titleBar.findViewById(R.id.tvSubTitle);
        menuLayout = titleBar.findViewById(R.id.llMenu);
        baseLine = findViewById(R.id.baseLine);
        contentStub = findViewById(R.id.layout_root_content);
        if (ScreenUtils.isSamsungG97()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
            layoutParams.topMargin = ScreenUtils.dpToPxInt(40.0F, this);
        }
    }

    /**
     * The layout goes under the title bar. The content area can be filled once.
     */
    @Override
    public void setContentView(int layoutResID) {
        contentStub.setLayoutResource(layoutResID);
        contentStub.inflate();
    }

    @Override
    public void setContentView(View view) {
        ViewGroup parent = (ViewGroup) contentStub.getParent();
        int index = parent.indexOfChild(contentStub);
        parent.removeViewInLayout(contentStub);
        view.setId(R.id.layout_root_content);
        parent.addView(view, index, contentStub.getLayoutParams());
    }

    /**
     * Every setTitle (and the label the activity starts with) ends here.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setSubTitleVisible(boolean visible) {
        subTitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSubTitleTextColor(int color) {
        subTitleView.setTextColor(color);
    }

    public void setNavigationIcon(int resId) {
        navIcon.setImageResource(resId);
    }

    public void hideNavigationIcon(boolean hide) {
        navIcon.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The back icon; it closes the screen. Subclasses override it to save or confirm first.
     */
    public void onNavigationIconClick(View v) {
        finish();
    }

    public void hideTitleBar(boolean hide) {
        titleBar.setVisibility(hide ? View.GONE : View.VISIBLE);
        baseLine.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void hideBaseLine(boolean hide) {
        baseLine.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setBaseLineColor(int color) {
        baseLine.setBackgroundColor(color);
    }

    /**
     * One colour for the bar and the line under it, so the two read as one band.
     */
    public void setBaseLineTitleBarColor(int color) {
        titleBar.setBackgroundColor(color);
        baseLine.setBackgroundColor(color);
    }

    public void setTitleBarBackground(int resId) {
        titleBar.setBackgroundResource(resId);
    }

    /**
     * Background of the whole screen, behind the bar and the content.
     */
    public void setBackground(int resId) {
        rootView.setBackgroundResource(resId);
    }

    /**
     * Background colour of the whole screen, behind the bar and the content.
     */
    public void setBackgroundColor(int color) {
        rootView.setBackgroundColor(color);
    }

    /**
     * An icon on the right of the bar; a tap calls onMenuItemClick with the view, whose id is id.
     */
    public void addMenu(int id, int iconResId) {
        ImageView menu = new ImageView(this);
        menu.setId(id);
        menu.setImageResource(iconResId);
        menu.setScaleType(ImageView.ScaleType.CENTER);
        int size = getResources().getDimensionPixelSize(R.dimen.base_title_bar_height);
        addMenuView(menu, new LinearLayout.LayoutParams(size, size));
    }

    public void addTextMenu(int id, int textResId) {
        addTextMenu(id, textResId, 15f);
    }

    /**
     * A word on the right of the bar; textSize is in sp.
     */
    public void addTextMenu(int id, int textResId, float textSize) {
        TextView menu = new TextView(this);
        menu.setId(id);
        menu.setText(textResId);
        menu.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        menu.setTextColor(getResources().getColor(R.color.base_title_text));
        menu.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.base_menu_padding);
        menu.setPadding(padding, 0, padding, 0);
        addMenuView(menu, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void addMenuView(View menu, LinearLayout.LayoutParams params) {
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemClick(v);
            }
        });
        menuLayout.addView(menu, params);
    }

    /**
     * The menu item added under id, or null when there is none.
     */
    public View getMenu(int id) {
        return menuLayout.findViewById(id);
    }

    public void removeMenu(int id) {
        View menu = menuLayout.findViewById(id);
        if (menu != null) {
            menuLayout.removeView(menu);
        }
    }

    public void removeAllMenu() {
        menuLayout.removeAllViews();
    }

    /**
     * A tap on a menu item added with addMenu or addTextMenu.
     */
    public void onMenuItemClick(View v) {
        //do nothing
    }

    /**
     * Hook for subclasses that hand this activity to their views as click listener.
     */
    @Override
    public void onClick(View v) {
        //do nothing
    }
}
