/*
 * Wraps a RecyclerView in a LinearLayout with an inflated header, hidden by a negative top margin,
 * and an optional footer, and turns a vertical drag past either end of the list into refresh or
 * load-more gestures. onInterceptTouchEvent asks canPullDirection whether the list sits at the
 * dragged end, which also records pullDirection; onTouchEvent then feeds each move to updateHeader
 * or updateFooter, both of which step the header's top margin through moveHeaderBy. That margin is
 * the single stored pull offset: -headerHeight at rest, higher for a header pull, and more
 * negative for a footer pull. On release the gesture either springs back or enters a refreshing
 * state that notifies the listener, and it stays there until the caller invokes
 * finishHeaderRefresh or finishFooterRefresh.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.glide.ImageLoader;

public class RecyclerViewPullToRefresh extends LinearLayout {
    /**
     * Values for headerState and footerState; both fields start at 0, which matches none of them,
     * until a move, a release or a finish call sets them.
     */
    private static final int STATE_PULL = 2;
    private static final int STATE_RELEASE = 3;
    private static final int STATE_REFRESHING = 4;
    /**
     * Caps refreshTriggerHeight, so a tall header only has to show 90 dp to trigger a refresh.
     */
    private static final int MAX_HEADER_HEIGHT = ScreenUtils.dpToPx(90.0F);
    /**
     * Each pixel of finger travel moves the margin by 0.3 px, so a 20 px drag moves it 6 px.
     */
    private static final float LOAD_RESIST_SCALE = 0.3F;
    private static final int DIR_UP = 0, DIR_DOWN = 1;
    private boolean headerRefreshing;//头部是否处于刷新状态
    private boolean headerLoadEnabled, footerLoadEnabled;
    private boolean footerHidden;
    private int headerHeight, footerHeight;
    private View headerView, footerView;
    private ImageView headerBgView, headerAnimView;
    private int headerState, footerState;
    private int lastTouchY;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;
    private AnimationDrawable animDrawable;
    private RecyclerView recyclerView;
    private Context context;
    private TextView footerText;
    private LayoutInflater inflater;
    private int animViewHeight;
    private int footerTextId;
    /**
     * Header height in pixels that must be showing when the finger lifts for a header refresh to
     * start.
     */
    private int refreshTriggerHeight;
    /**
     * Set only when canPullDirection accepts a pull, and read by moveHeaderBy and onTouchEvent;
     * its default of 0 equals DIR_UP.
     */
    private int pullDirection;//拖拽

    public RecyclerViewPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void addFooter() {
        footerView = inflater.inflate(R.layout.refresh_camera_list_footer, this, false);
        footerText = footerView.findViewById(R.id.refresh_camera_list_footer_text);

        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
        addView(footerView, params);
    }

    private void addHeader() {
        headerView = inflater.inflate(R.layout.refresh_camera_list_header, this, false);
        headerBgView = headerView.findViewById(R.id.refresh_camera_header_bg);
        headerAnimView = (ImageView) headerView.findViewById(R.id.refresh_camera_header_anim);

        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        animViewHeight = headerAnimView.getMeasuredHeight();
        int height = headerHeight;
        // refreshTriggerHeight is the smaller of the header height and 90 dp: at 3x density the
        // cap is 270 px, so a 400 px header triggers at 270 px and a 200 px header at 200 px.
        if (height >= MAX_HEADER_HEIGHT) {
            refreshTriggerHeight = MAX_HEADER_HEIGHT;
        } else {
            refreshTriggerHeight = height;
        }

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        params.topMargin = -headerHeight;
        addView(headerView, params);
    }

    private void updateFooter(int margin) {
        // A footer pull drives the header margin further negative; the footer counts as fully
        // revealed once the margin's magnitude reaches headerHeight + footerHeight.
        int topMargin = moveHeaderBy(margin);

        if (Math.abs(topMargin) >= headerHeight + footerHeight && footerState != STATE_RELEASE) {
            footerText.setText(R.string.alert_hint_refreshRelease);
        } else if (Math.abs(topMargin) < headerHeight + footerHeight) {
            footerText.setText(footerTextId);
            footerState = STATE_PULL;
        }
    }

    private int moveHeaderBy(int yMove) {
        LayoutParams viewParams = (LayoutParams) headerView.getLayoutParams();
        int currentMargin = viewParams.topMargin;
        int newMargin = (int) (currentMargin + yMove * LOAD_RESIST_SCALE);
        //向下移动
        if (yMove > 0 && pullDirection == DIR_UP && Math.abs(currentMargin) <= headerHeight) {
            return viewParams.topMargin;
        }
        //向上移动
        if (yMove < 0 && pullDirection == DIR_DOWN && Math.abs(viewParams.topMargin) >= headerHeight) {
            return viewParams.topMargin;
        }
        viewParams.topMargin = newMargin;
        headerView.setLayoutParams(viewParams);
        invalidate();
        return viewParams.topMargin;
    }

    private void updateHeader(int yMove) {
        int newMargin = moveHeaderBy(yMove);
        // A value of 0 or more means at least refreshTriggerHeight of the header is showing: with
        // headerHeight 400 and a trigger of 270, a margin of -130 gives exactly 0.
        int releaseHeight = newMargin + headerHeight - refreshTriggerHeight;
        // The state check makes the indicator's drop-in animation run once per crossing of the
        // threshold, not on every move.
        if (releaseHeight >= 0 && headerState != STATE_RELEASE) {
            //向下移动
            animateView(0, getAnimShowHeight(), headerAnimView);
            headerState = STATE_RELEASE;
        } else if (releaseHeight < 0) {
            //向上移动
            headerState = STATE_PULL;
        }
    }

    private void startFooterLoad() {
        footerState = STATE_REFRESHING;
        // Holds the footer fully exposed; the REFRESHING state makes canPullDirection reject every
        // pull until finishFooterRefresh.
        setHeaderTopMargin(-(headerHeight + footerHeight));

        footerText.setText(R.string.system_loading);
        //底部布局正在刷新中
        if (footerListener != null) {
            footerListener.onFooterLoad(this);
        }
    }

    private void showHeaderLoading() {
        // Prevents a second refreshHeader call or release from restarting the animation or
        // notifying the listener twice.
        if (headerRefreshing) {
            return;
        }
        headerRefreshing = true;
        headerState = STATE_REFRESHING;

        // Leaves exactly refreshTriggerHeight of the header visible.
        setHeaderTopMargin(refreshTriggerHeight - headerHeight);
        headerAnimView.setTranslationY(getAnimShowHeight());
        startHeaderAnim();

        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }
    }

    private int getAnimShowHeight() {
        // Header height minus indicator height minus 24 dp, e.g. 400 - 60 - 72 = 268 px at 3x
        // density.
        return headerHeight - animViewHeight - ScreenUtils.dpToPx(24.0F);
    }

    private int getHeaderTopMargin() {
        LayoutParams viewParams = (LayoutParams) headerView.getLayoutParams();
        return viewParams.topMargin;
    }

    private void init(Context context) {
        this.context = context;
        headerLoadEnabled = true;
        footerLoadEnabled = false;
        footerTextId = R.string.live_pgc_refresh_footer_text;
        inflater = LayoutInflater.from(getContext());
        addHeader();
    }

    private void findRecyclerView() {
        // Only direct children are searched, and if several are RecyclerViews the last one wins.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof RecyclerView) {
                recyclerView = (RecyclerView) child;
            }
        }
    }

    private boolean canPullDirection(int yMove) {
        if (headerState == STATE_REFRESHING || footerState == STATE_REFRESHING) {
            return false;
        }
        if (recyclerView == null) {
            return false;
        }

        if (yMove > 0) {
            View firstChild = recyclerView.getChildAt(0);
            // An empty list counts as being at both ends, so the pull is allowed whenever that end
            // is enabled.
            if(firstChild == null){
                if (headerLoadEnabled) {
                    pullDirection = DIR_DOWN;
                    return true;
                } else {
                    return false;
                }
            }
            int position = -1;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // GridLayoutManager extends LinearLayoutManager, so the first branch covers both; any
            // other manager leaves position at -1 and no header pull is accepted.
            if (layoutManager instanceof LinearLayoutManager) {
                position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                position = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
            if (position == 0 && headerLoadEnabled && firstChild.getTop() == 0) {
                pullDirection = DIR_DOWN;
                return true;
            }
            // Also accepts a first item whose top is within 8 px of the list's top padding, a case
            // the exact test against 0 misses when the list has padding.
            if (position == 0 && headerLoadEnabled && Math.abs(firstChild.getTop() - recyclerView.getPaddingTop()) <= 8) {
                pullDirection = DIR_DOWN;
                return true;
            }
        } else if (yMove < 0) {
            View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            if(lastChild == null){
                if (footerLoadEnabled) {
                    pullDirection = DIR_UP;
                    return true;
                } else {
                    return false;
                }
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Needs a LinearLayoutManager or subclass here, and a non-null adapter below.
            int position = layoutManager instanceof LinearLayoutManager ? ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition()
                    : ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
            // A footer pull needs the last visible item to be the adapter's last, with its bottom
            // inside this layout's height.
            if (lastChild.getBottom() <= getHeight() && footerLoadEnabled && position == recyclerView.getAdapter().getItemCount() - 1) {
                pullDirection = DIR_UP;
                return true;
            }
        }

        return false;
    }

    private void measureView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Leaves width and height unconstrained unless the height is a fixed positive value, so
        // getMeasuredHeight gives the natural height before any layout pass.
        final int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        final int lpHeight = params.height;
        final int heightSpec;
        if (lpHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    private void startHeaderAnim() {
        headerAnimView.setVisibility(View.VISIBLE);
        headerAnimView.setScaleX(1.0f);
        headerAnimView.setScaleY(1.0f);
        headerAnimView.requestFocus();
        if (animDrawable == null) {
            animDrawable = (AnimationDrawable) headerAnimView.getDrawable();
        }
        animDrawable.start();
    }

    private void animateView(final float startY, final float endY, final View view) {
        headerAnimView.setVisibility(View.VISIBLE);
        // The indicator drops in at 60% scale; startHeaderAnim later restores full size.
        view.setScaleX(0.6f);
        view.setScaleY(0.6f);
        TranslateAnimation localAnim = new TranslateAnimation(0.0F, 0.0F, startY, endY);
        localAnim.setInterpolator(new OvershootInterpolator());
        localAnim.setDuration(500);
        localAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnimation) {
                view.clearAnimation();
                // A TranslateAnimation only shifts the drawing, so the end offset is made
                // permanent with setTranslationY once the animation is cleared.
                view.setTranslationY(endY);
            }

            public void onAnimationRepeat(Animation paramAnimation) {
            }

            public void onAnimationStart(Animation paramAnimation) {
            }
        });
        view.startAnimation(localAnim);
    }

    private void stopHeaderAnim() {
        if (animDrawable != null && animDrawable.isRunning()) {
            animDrawable.stop();
        }
        headerAnimView.setVisibility(View.GONE);
    }

    private void setHeaderTopMargin(int topMargin) {
        LayoutParams layoutParams = (LayoutParams) headerView.getLayoutParams();
        layoutParams.topMargin = topMargin;
        headerView.setLayoutParams(layoutParams);
    }

    public void setFooterHidden(boolean footerHidden) {
        this.footerHidden = footerHidden;
        // The flag is read only in onFinishInflate, so it stops the footer from being added only
        // if set before inflation finishes; otherwise the footer already added is removed here.
        if (footerView != null) {
            removeView(footerView);
        }
    }

    public void finishHeaderRefresh() {
        // Clearing the flag lets onInterceptTouchEvent pass gestures back to the list.
        headerRefreshing = false;
        setHeaderTopMargin(-headerHeight);
        headerAnimView.setTranslationY(0);
        stopHeaderAnim();
        headerState = STATE_PULL;
    }

    /**
     * Must be called after onFooterLoad. Until then footerState stays refreshing, the footer stays
     * exposed and no pull is taken at either end.
     */
    public void finishFooterRefresh() {
        footerState = STATE_PULL;
        setHeaderTopMargin(-headerHeight);
        footerText.setText(footerTextId);
    }

    public void refreshHeader() {
        showHeaderLoading();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!footerHidden) {
            addFooter();
        }
        findRecyclerView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a header refresh every gesture is taken from the list, so the list cannot scroll.
        if (headerRefreshing) {
            return true;
        }

        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                moveX = ev.getRawX();
                moveY = ev.getRawY();

                // Measured from the down position, because lastTouchY is not updated here.
                int topY = y - lastTouchY;
                boolean horMove = Math.abs(moveX - downX) > Math.abs(moveY - downY);
                if (horMove) {//左右移动无效
                    return false;
                }
                boolean canPull = canPullDirection(topY);
                if (canPull) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Raw coordinates of the down event and of the latest move, used only to reject drags that are
     * more horizontal than vertical.
     */
    private float downX, downY, moveX, moveY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The first move after interception still measures from the down position, so the
                // header catches up with the whole drag distance at once.
                int yMove = y - lastTouchY;
                if (pullDirection == DIR_DOWN) {
                    updateHeader(yMove);
                } else if (pullDirection == DIR_UP) {
                    updateFooter(yMove);
                }
                lastTouchY = y;
                return super.onTouchEvent(event);

            // CANCEL has no break and is handled like UP, so an interrupted pull still settles.
            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_UP:
                int topMargin = getHeaderTopMargin();
                if (pullDirection == DIR_DOWN) {
                    // The same threshold as releaseHeight >= 0 in updateHeader.
                    if (topMargin >= refreshTriggerHeight - headerHeight) {
                        showHeaderLoading();
                    } else {
                        setHeaderTopMargin(-headerHeight);
                        headerAnimView.setTranslationY(0);
                        headerAnimView.setVisibility(GONE);
                    }
                } else if (pullDirection == DIR_UP) {
                    // Once the footer is fully revealed, loading starts; otherwise the margin
                    // springs back to the resting -headerHeight.
                    if (Math.abs(topMargin) >= headerHeight + footerHeight) {
                        startFooterLoad();
                    } else {
                        setHeaderTopMargin(-headerHeight);
                    }
                }
                return super.onTouchEvent(event);

        }
        return super.onTouchEvent(event);
    }

    public void setFooterTextId(int footerTextId) {
        this.footerTextId = footerTextId;
    }

    public void setHeaderImageBackground(String imgUrl) {
        ImageLoader.loadWithPlaceholder(context, imgUrl, headerBgView, R.drawable.img_camera_pic_def);
    }

    public void setIsFooterLoad(boolean isFooterLoad) {
        this.footerLoadEnabled = isFooterLoad;
    }

    public void setIsHeaderLoad(boolean isHeaderLoad) {
        headerLoadEnabled = isHeaderLoad;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
        footerListener = footerRefreshListener;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
        headerListener = headerRefreshListener;
    }

    public interface OnFooterRefreshListener {
        void onFooterLoad(RecyclerViewPullToRefresh refreshLayout);
    }

    public interface OnHeaderRefreshListener {

        void onHeaderRefresh(RecyclerViewPullToRefresh refreshLayout);
    }
}
