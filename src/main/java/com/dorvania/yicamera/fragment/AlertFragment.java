/*
 * Message-list screen that adds an edit mode on top of the inherited list: tapping the edit icon
 * attaches a bottom action bar to the hosting activity's root layout, swaps the edit icon for a
 * cancel label and calls setLoadingState(true), and onReset undoes each of those steps. When
 * nothing is selected, the bar's two buttons carry the "all" labels set in onCountChanged, and
 * delete asks for confirmation first. onCreateView also wires the collapsing app bar, pushing the
 * toolbar below the top system inset and sliding the title layout as the bar scrolls.
 */
package com.dorvania.yicamera.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class AlertFragment extends AlertMessageFragment implements View.OnClickListener, View.OnTouchListener, BaseMessageFragment.ParentCallback, AppBarLayout.OnOffsetChangedListener {

    /**
     * Belongs to the activity rather than to this fragment's view, so the delete bar added to it
     * lies over everything in that layout until onReset removes it again.
     */
    private ViewGroup rootLayout;
    /**
     * Inflated without a parent, so it has no layout params until onItemTapped adds it with an 80
     * dp, bottom-aligned RelativeLayout rule.
     */
    private View deleteBar;
    private TextView deleteText;
    private TextView markReadText;
    private TextView cancelText;
    private ImageView editImage;
    private View titleLayout;
    /**
     * App bar scroll range in pixels, cached once known; while it is still 0, onOffsetChanged
     * skips the block that divides by it.
     */
    private int totalScrollRange = 0;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;

    private void confirmDeleteAll() {
        String hint = getString(R.string.alert_hint_deleteMessage);
        getHelper().showConfirmDialog(hint, new OnDialogButtonClickListener() {

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                // Deletion and the label reset run only on the right-hand confirm button; passing
                // 0 to onCountChanged switches both bar labels back to their "all" texts.
                deleteSelected();
                onCountChanged(0, 0);
            }

            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }
        });
    }

    private void markAllRead() {
        // After marking, onReset leaves edit mode and detaches the bar, whereas delete stays in
        // edit mode and only resets the labels.
        markSelectedRead();
        onReset();
    }

    @Override
    public void onCountChanged(int selectedCount, int selectableCount) {
        // A negative count is clamped to 0, so it picks the "all" labels just like an empty
        // selection.
        selectedCount = selectedCount < 0 ? 0 : selectedCount;
        if (selectedCount == 0) {
            deleteText.setText(R.string.system_deleteAll);
            markReadText.setText(R.string.system_readAll);
        } else {
            deleteText.setText(R.string.system_delete2);
            markReadText.setText(R.string.alert_mark_readed);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the delete bar, so taps on its empty areas never
        // reach the list laid out beneath it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The parent class handles each click first; the switch below only adds this screen's own
        // buttons.
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.alertDeleteText:
                confirmDeleteAll();
                break;
            case R.id.alertReadText:
                markAllRead();
                break;
            case com.dorvania.yicamera.yilife.R.id.imageEdit:
                onItemTapped();
                break;
            case com.dorvania.yicamera.yilife.R.id.alertCancel:
                onReset();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout size attributes on the root are not applied here;
        // onResume sets the view's size itself.
        View view = inflater.inflate(R.layout.fragment_alert, null);
        rootLayout = mActivity.findViewById(R.id.mainRelative);
        deleteBar = LayoutInflater.from(getActivity()).inflate(R.layout.message_delete, null);
        editImage = view.findViewById(com.dorvania.yicamera.yilife.R.id.imageEdit);
        titleLayout = view.findViewById(com.syvolin.babycam.R.id.titleLayoutShow);
        deleteText = deleteBar.findViewById(R.id.alertDeleteText);
        markReadText = deleteBar.findViewById(R.id.alertReadText);
        markReadText.setEnabled(true);
        deleteText.setEnabled(true);
        editImage.setOnClickListener(this);
        markReadText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        deleteBar.setOnTouchListener(this);
        cancelText = view.findViewById(com.dorvania.yicamera.yilife.R.id.alertCancel);
        cancelText.setOnClickListener(this);
        appBarLayout = view.findViewById(com.dorvania.yicamera.yilife.R.id.appbarlayout);
        appBarLayout.addOnOffsetChangedListener(this);
        Toolbar toolbar = view.findViewById(com.syvolin.cloud.R.id.toolbar);
        collapsingToolbar = view.findViewById(com.dorvania.yicamera.yilife.R.id.collapseToolbar);
        collapsingToolbar.setExpandedTitleTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        collapsingToolbar.setCollapsedTitleTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Registers this fragment as the ParentCallback it implements.
        initViews(view);
        setCallback(this);
        // The listener sits on the activity's decor view and replaces any listener already set
        // there; on each inset pass it sets the collapsing toolbar's top margin to the top system
        // inset (e.g. 63 px) and returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(getActivity().getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                Log.i("AlertFragment", "onApplyWindowInsets: " + insets.getSystemWindowInsetTop());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) collapsingToolbar.getLayoutParams();
                mlp.topMargin = insets.getSystemWindowInsetTop();
                collapsingToolbar.setLayoutParams(mlp);
                return insets;
            }
        });
        return view;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The range is read lazily because it is 0 until the app bar has been laid out.
        if (totalScrollRange == 0) {
            totalScrollRange = appBarLayout.getTotalScrollRange();
        }
        if (totalScrollRange != 0) {
            int currentScrollPercentage = (Math.abs(verticalOffset)) * 100 / totalScrollRange;
            // verticalOffset is 0 when fully expanded and negative while collapsing, so the title
            // starts 50 dp down and rises by half the scroll; at -120 px it sits 60 px above 50
            // dp, and integer division makes -121 give the same.
            titleLayout.setTranslationY(ScreenUtils.dpToPx(50.0F) + verticalOffset / 2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the fragment's own view to fill its parent; the cast requires that parent to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getView().getLayoutParams();
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        getView().setLayoutParams(params);
        // With an empty device list, nested scrolling is switched off on the pull-to-refresh view.
        if (deviceNames.size() == 0) {
            ViewCompat.setNestedScrollingEnabled(pullToRefresh, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
    }

    @Override
    public void onEmptyChanged() {
    }

    @Override
    public void onReset() {
        // Each step mirrors one in onItemTapped: cancel hidden, edit icon shown and enabled, bar
        // detached, loading state cleared.
        cancelText.setVisibility(View.GONE);
        editImage.setVisibility(View.VISIBLE);
        editImage.setEnabled(true);
        rootLayout.removeView(deleteBar);
        setLoadingState(false);
        onLoadingChanged(true);
    }

    @Override
    public void resetFilters() {
        super.resetFilters();
    }

    @Override
    public void onBeforeFilter() {
    }

    @Override
    public void onItemTapped() {
        // Must only run while the bar is detached, since adding a view that already has a parent
        // throws; the edit icon that triggers this stays hidden until onReset.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(80.0F));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(deleteBar, params);
        cancelText.setVisibility(View.VISIBLE);
        editImage.setVisibility(View.GONE);
        setLoadingState(true);
    }


}
