/*
 * Turns vertical drags over the list into pull-to-refresh gestures. onInterceptTouchEvent watches
 * each drag and, once it pulls down at the top or up at the end, takes the rest of the gesture by
 * returning true; onTouchEvent then moves the header's top margin with the finger and, on release,
 * either starts a refresh or snaps back. Both header and footer motion use that one margin:
 * pushing it below -barHeight shifts the whole column up and brings the footer into view. The
 * state field ties the steps together, and after a refresh only onHeaderRefreshComplete or
 * onFooterRefreshComplete returns it to idle.
 */
package com.syvolin.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;

/**
 * A vertical layout around one list (a RecyclerView or an AbsListView) with a header above it and
 * a footer below it, both hidden. Pulling down at the top of the list shows the header; let go
 * past its height and the header refreshes until onHeaderRefreshComplete(). Pulling up at the end
 * does the same with the footer. The header's position is its top margin: -height hides it.
 */
public class AlertPullToRefresh extends LinearLayout {
    /**
     * Fraction of finger travel applied to the bar: a 100 px drag moves it 40 px, so revealing a
     * 168 px bar takes 420 px of drag.
     */
    private static final float RESIST = 0.4f;
    /**
     * The pull states are set when a drag is taken over; the refreshing states block new pulls
     * until the matching complete call sets idle again.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_HEADER = 1;
    private static final int STATE_PULL_FOOTER = 2;
    private static final int STATE_HEADER_REFRESHING = 3;
    private static final int STATE_FOOTER_REFRESHING = 4;

    private final LinearLayout headerView;
    private final TextView headerText;
    private final ProgressBar headerProgress;
    private LinearLayout footerView;
    private TextView footerText;
    private ProgressBar footerProgress;
    /**
     * 56 dp in pixels, used for both bars; at density 3 this is 168 px.
     */
    private final int barHeight;
    /**
     * The last RecyclerView or AbsListView child found in onFinishInflate; while it is null the
     * list counts as empty.
     */
    private View listView;
    private int state = STATE_IDLE;
    /**
     * Raw Y of the last event that moved the bar; onTouchEvent measures each step from here.
     */
    private int lastY;
    /**
     * Raw Y of the finger-down, so the pull direction is judged from the whole drag, not from one
     * step.
     */
    private int downY;
    private boolean headerLoad = true;
    private boolean footerLoad = true;
    /**
     * Decides what atTop and atBottom report when the list has no rows or is missing; false by
     * default, so no pull starts then.
     */
    private boolean permitToRefreshNoChildView;
    private int mHeaderTextId = R.string.alert_hint_refreshDown01;
    private int mFooterTextId = R.string.alert_hint_refreshRelease;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;
    private OnHeaderUpdateTextListener headerUpdateTextListener;

    public AlertPullToRefresh(Context context) {
        this(context, null);
    }

    public AlertPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        barHeight = (int) (56 * getResources().getDisplayMetrics().density);
        headerView = newBar(context);
        headerProgress = (ProgressBar) headerView.getChildAt(0);
        headerText = (TextView) headerView.getChildAt(1);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
        // A negative top margin equal to the bar's height places the header just above the
        // layout's top, out of sight.
        params.topMargin = -barHeight;
        addView(headerView, params);
    }

    private LinearLayout newBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(context);
        // The spinner is half the bar's height and the text is padded from it by a quarter of it,
        // e.g. 84 px and 42 px when the bar is 168 px.
        int size = barHeight / 2;
        progress.setVisibility(View.GONE);
        bar.addView(progress, new LayoutParams(size, size));
        TextView text = new TextView(context);
        text.setPadding(size / 2, 0, 0, 0);
        bar.addView(text, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Built here rather than in the constructor so that it is added after the inflated
        // children and sits below the list; a view made in code without inflation has no footer,
        // and the footerView checks then keep footer pulls from starting.
        footerView = newBar(getContext());
        footerProgress = (ProgressBar) footerView.getChildAt(0);
        footerText = (TextView) footerView.getChildAt(1);
        addView(footerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        // The loop does not stop at a match, so with several lists the last one is the one
        // watched.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RecyclerView || child instanceof AbsListView) {
                listView = child;
            }
        }
    }

    private boolean isRefreshing() {
        return state == STATE_HEADER_REFRESHING || state == STATE_FOOTER_REFRESHING;
    }

    private boolean listEmpty() {
        // A list with no laid-out rows counts as empty; RecyclerView and AbsListView are both
        // ViewGroups, so the cast holds for any view stored in listView.
        return listView == null || ((ViewGroup) listView).getChildCount() == 0;
    }

    private boolean atTop() {
        if (listEmpty()) {
            return permitToRefreshNoChildView;
        }
        // canScrollVertically(-1) is false once the list can scroll no further up, i.e. its first
        // row sits at the top.
        return !listView.canScrollVertically(-1);
    }

    private boolean atBottom() {
        if (listEmpty()) {
            return permitToRefreshNoChildView;
        }
        return !listView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // While a refresh runs, drags pass through to the list, so it still scrolls but no
                // second pull starts.
                if (isRefreshing()) {
                    return false;
                }
                // Measured from the down point: a net downward drag at the top starts a header
                // pull, a net upward drag at the end starts a footer pull, and the header is
                // checked first.
                int dy = y - downY;
                if (dy > 0 && headerLoad && atTop()) {
                    state = STATE_PULL_HEADER;
                    headerText.setText(mHeaderTextId);
                    if (headerUpdateTextListener != null) {
                        headerUpdateTextListener.onUpdateHeaderText();
                    }
                    // Returning true takes the gesture: the list gets a cancel and the later moves
                    // come to onTouchEvent.
                    return true;
                }
                if (dy < 0 && footerLoad && footerView != null && atBottom()) {
                    state = STATE_PULL_FOOTER;
                    footerText.setText(mFooterTextId);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Each step moves the bar by 0.4 of the finger's travel since lastY; lastY stays
                // put while the step rounds to 0, so slow drags add up: two 2 px moves give 0,
                // then 4 × 0.4 → 1 px.
                int move = (int) ((y - lastY) * RESIST);
                if (move != 0) {
                    lastY = y;
                }
                if (state == STATE_PULL_HEADER) {
                    // A header pull can take the margin no lower than -barHeight, so pushing back
                    // up just hides the header again.
                    setHeaderTopMargin(Math.max(-barHeight, getHeaderTopMargin() + move));
                } else if (state == STATE_PULL_FOOTER) {
                    // A footer pull keeps the margin at or below -barHeight; going lower shifts
                    // the content up and uncovers the footer, which is fully shown at -2 ×
                    // barHeight.
                    setHeaderTopMargin(Math.min(-barHeight, getHeaderTopMargin() + move));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int margin = getHeaderTopMargin();
                if (state == STATE_PULL_HEADER) {
                    // The header refreshes only if it was pulled fully into view (margin 0 or
                    // more); otherwise it snaps back hidden.
                    if (margin >= 0) {
                        headerRefreshing();
                    } else {
                        setHeaderTopMargin(-barHeight);
                        state = STATE_IDLE;
                    }
                } else if (state == STATE_PULL_FOOTER) {
                    // Likewise the footer refreshes only once the margin reaches -2 × barHeight,
                    // i.e. its full height is uncovered.
                    if (margin <= -2 * barHeight) {
                        footerRefreshing();
                    } else {
                        setHeaderTopMargin(-barHeight);
                        state = STATE_IDLE;
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private int getHeaderTopMargin() {
        return ((LayoutParams) headerView.getLayoutParams()).topMargin;
    }

    private void setHeaderTopMargin(int topMargin) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.topMargin = topMargin;
        headerView.setLayoutParams(params);
    }

    /** Shows the header refreshing and tells the header listener. */
    public void headerRefreshing() {
        state = STATE_HEADER_REFRESHING;
        // Margin 0 holds the header fully in view during the refresh, however far past that it was
        // pulled.
        setHeaderTopMargin(0);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText(R.string.system_loading);
        if (headerListener != null) {
            // The listener is called at once on this thread; it must later call
            // onHeaderRefreshComplete, since nothing else leaves the refreshing state.
            headerListener.onHeaderRefresh(this);
        }
    }

    public void startHeaderRefresh() {
        // Starts a header refresh from code, without a drag, and regardless of setIsHeaderLoad.
        headerRefreshing();
    }

    private void footerRefreshing() {
        state = STATE_FOOTER_REFRESHING;
        // Holding the margin at -2 × barHeight keeps the footer fully uncovered while it
        // refreshes.
        setHeaderTopMargin(-2 * barHeight);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.system_loading);
        if (footerListener != null) {
            footerListener.onFooterRefresh(this);
        }
    }

    public void onHeaderRefreshComplete() {
        // Both complete calls set the margin to -barHeight, which hides either bar and puts the
        // list back in place.
        setHeaderTopMargin(-barHeight);
        headerProgress.setVisibility(View.GONE);
        // Puts back the pull text that headerRefreshing replaced with the loading text.
        headerText.setText(mHeaderTextId);
        state = STATE_IDLE;
    }

    public void onFooterRefreshComplete() {
        setHeaderTopMargin(-barHeight);
        if (footerView != null) {
            footerProgress.setVisibility(View.GONE);
            footerText.setText(mFooterTextId);
        }
        state = STATE_IDLE;
    }

    public void setmHeaderTextId(int headerTextId) {
        mHeaderTextId = headerTextId;
        // During a header refresh the loading text stays; the new id shows from the next pull or
        // completion.
        if (state != STATE_HEADER_REFRESHING) {
            headerText.setText(headerTextId);
        }
    }

    public void setmFooterTextId(int footerTextId) {
        // Takes effect at the next footer pull or footer completion; the footer's current text is
        // left as it is.
        mFooterTextId = footerTextId;
    }

    public void setIsHeaderLoad(boolean isHeaderLoad) {
        headerLoad = isHeaderLoad;
    }

    public void setIsFooterLoad(boolean isFooterLoad) {
        footerLoad = isFooterLoad;
    }

    /** Lets a pull start while the list shows no rows (an empty list can still be refreshed). */
    public void setPermitToRefreshNoChildView(boolean permit) {
        permitToRefreshNoChildView = permit;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void setonHeaderUpdateTextListener(OnHeaderUpdateTextListener listener) {
        headerUpdateTextListener = listener;
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(AlertPullToRefresh view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(AlertPullToRefresh view);
    }

    /** The listeners under their other name; some screens answer onRefresh. */
    public interface HeaderRefreshListener extends OnHeaderRefreshListener {
        /**
         * Forwarding lets an implementation override only onRefresh; one that overrides neither
         * does nothing on refresh.
         */
        @Override
        default void onHeaderRefresh(AlertPullToRefresh view) {
            onRefresh(view);
        }

        default void onRefresh(AlertPullToRefresh view) {
        }
    }

    public interface FooterRefreshListener extends OnFooterRefreshListener {
        @Override
        default void onFooterRefresh(AlertPullToRefresh view) {
            onRefresh(view);
        }

        default void onRefresh(AlertPullToRefresh view) {
        }
    }

    /** Asked as a pull shows the header, so the screen can set its text; some answer onHeaderTextUpdate. */
    public interface OnHeaderUpdateTextListener {
        /**
         * An implementation need override only one of the two names; with neither, the callback
         * does nothing.
         */
        default void onUpdateHeaderText() {
            onHeaderTextUpdate();
        }

        default void onHeaderTextUpdate() {
        }
    }
}
