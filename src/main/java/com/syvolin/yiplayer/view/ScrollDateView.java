/*
 * A horizontally scrolling strip of day cells, five to a row across the screen, with two blank
 * cells before and after the days. The blank cells let the middle cell reach the first and last
 * day. Adapter position p shows day p-2, and currentPosition holds the highlighted adapter
 * position. setDateViewPosition scrolls so the chosen cell sits in the middle and rebinds the
 * cells to move the highlight. When a user scroll settles, scrollListener works out the middle
 * cell from the layout and reports its day index. Disabling the view blocks scrolling through the
 * layout manager flags and makes the position setters do nothing.
 */
package com.syvolin.yiplayer.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.base.adapter.BaseAdapter2;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.bean.CloudVideoDay;
import com.syvolin.cloud.widget.ScrollDateViewLLManager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class ScrollDateView extends RecyclerView {
    private int currentPosition;
    private List<CloudVideoDay> videoDays = new ArrayList<>();
    private ScrollDateViewLLManager layoutManager;
    private Activity activity;
    private OnPositionChangeListener positionChangeListener;
    private BaseAdapter2 dateAdapter = new BaseAdapter2(R.layout.cl_item_seek_date_list) {
        @Override
        public int getItemCount() {
            // 前后各留两个空位，保证中间竖线能指到 mVideoDays第一天和最后一天。
            return videoDays.size() + 5 - 1;
        }

        @Override
        public void onBindViewData(BaseAdapter2.CommonViewHolder holder, int position) {
            //视图下标 0 1 2 3 4 5 6 7 8 9 下标：2在第一天，下标3对应1
            ViewGroup.LayoutParams layoutParams = holder.getView(R.id.llItem).getLayoutParams();
            // Five cells fill the short side minus 40dp, e.g. (1080 - 120) / 5 = 192px.
            layoutParams.width = (ScreenUtils.getScreenShortSide(getContext()) - ScreenUtils.dpToPxInt(40, getContext())) / 5;
            holder.getView(R.id.llItem).setLayoutParams(layoutParams);
            // Only cells 2 through size + 1 show a day; the outer two on each side stay invisible.
            if (position >= 2 && position < 2 + videoDays.size()) {
                CloudVideoDay day = videoDays.get(position - 2);
                holder.getView(R.id.llItem).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.tvDate).setText(DateUtils2.INSTANCE.formatMonthDay(day.timeStamp * 1000L));
                if (day.isHasVideo) {
                    holder.getImageView(R.id.ivDot).setVisibility(VISIBLE);
                } else {
                    holder.getImageView(R.id.ivDot).setVisibility(INVISIBLE);
                }
                // currentPosition is an adapter position, so it is compared with position
                // directly.
                if (position == currentPosition) {
                    holder.getTextView(R.id.tvDate).setTextColor(getResources()
                            .getColor(R.color.color_242424_80));
                } else {
                    holder.getTextView(R.id.tvDate).setTextColor(getResources()
                            .getColor(R.color.color_242424_30));
                }
            } else {
                holder.getView(R.id.llItem).setVisibility(View.INVISIBLE);
            }
        }
    };

    public ScrollDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ScrollDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // The view must be created with an Activity context, or this cast throws.
        this.activity = (Activity) context;
        setHasFixedSize(true);
        layoutManager = new ScrollDateViewLLManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(layoutManager);
        setAdapter(dateAdapter);
        addOnScrollListener(scrollListener);
        dateAdapter.setItemClickListener(new BaseAdapter2.OnLoadMoreListener() {
            @Override
            public void onItemClick(View view, int position) {
                setDateViewPosition(position);
                if (positionChangeListener != null) {
                    // Taps report the day index (adapter position - 2) with change=true.
                    positionChangeListener.onPositionChanged(position - 2, true);
                }
            }
        });

    }

    public boolean isPositionHasVideo(int position) {
        AntsLog.d("tag", "------position = " + position);
        AntsLog.d("tag", "------mVideoDays.size() = " + videoDays.size());
        // Takes a day index rather than an adapter position; out-of-range indexes return false.
        if (position < 0 || position >= videoDays.size()) {
            return false;
        }
        DateUtils2.INSTANCE.formatMonthDay(videoDays.get(position).timeStamp * 1000L);
        AntsLog.d("tag", "------mVideoDays.get(position).isHasVideo = " + videoDays.get(position).isHasVideo);
        return videoDays.get(position).isHasVideo;
    }

    public void refreshDates() {
        dateAdapter.notifyDataSetChanged();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public List<CloudVideoDay> getVideoDays() {
        return videoDays;
    }

    public void setVideoDays(List<CloudVideoDay> videoDays) {
        // Keeps the caller's list itself, then selects the last day at adapter position size + 1.
        // If the view is disabled, neither the scroll nor the rebind happens.
        this.videoDays = videoDays;
        setDateViewPosition(videoDays.size() - 1 + 2);
    }

    public void setDateViewPosition(int position) {

        if (isEnabled()) {
            // When re-selecting the same cell, the first child's window x is checked: if twice it
            // is under one cell width, the strip scrolls back by two, otherwise forward by two.
            if (position == currentPosition) {
                View view = layoutManager.getChildAt(0);
                if (view == null) {
                    return;
                }
                int[] outLocation = new int[2];
                view.getLocationInWindow(outLocation);
                int endX = ScreenUtils.getScreenShortSide(getContext()) - ScreenUtils.dpToPxInt(40, getContext());
                if (Math.abs(outLocation[0] * 2) < endX / 5) {
                    smoothScrollToPosition(position - 2);
                } else {
                    smoothScrollToPosition(position + 2);
                }
            } else if (position > currentPosition) {
                // smoothScrollToPosition only brings the target into view, so aiming two cells
                // past it puts the chosen cell in the middle. For example, moving from 4 to 6
                // scrolls to 8, leaving cells 4 to 8 visible with 6 centred.
                smoothScrollToPosition(position + 2);
            } else {
                smoothScrollToPosition(position - 2);
            }
            currentPosition = position;
            dateAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        // layoutManager is assigned only in initView; the null check covers any call made before
        // that.
        if (layoutManager != null) {
            if (enabled) {
                layoutManager.horizontalScrollEnabled = true;
                layoutManager.verticalScrollEnabled = true;
            } else {
                layoutManager.horizontalScrollEnabled = false;
                layoutManager.verticalScrollEnabled = false;
            }
        }
        super.setEnabled(enabled);
    }

    public void setPosition(int position) {
        if (isEnabled()) {
            // Takes a day index and reports it with change=false.
            setDateViewPosition(position + 2);
            if (positionChangeListener != null) {
                positionChangeListener.onPositionChanged(position, false);
            }
        }
    }

    private OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            //视图下标和mVideoDays集合下标关系：0->2; 1->3; 6->8;
            if (isEnabled() && newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The last visible cell is read here, and the middle cell is derived from it.
                int first = layoutManager.findLastVisibleItemPosition();
                View view = layoutManager.getChildAt(0);
                if (view == null) {
                    return;
                }
                int[] outLocation = new int[2];
                view.getLocationInWindow(outLocation);
                int endX = ScreenUtils.getScreenShortSide(getContext()) - ScreenUtils.dpToPxInt(40, getContext());
                // When the first child is offset by less than half a cell, the last visible cell
                // is only partly shown, so it steps back by one. The first >= 5 guard keeps the
                // middle at cell 2 or later. For example, last visible 8 gives 7, so the middle is
                // 5 and day index 3.
                if (Math.abs(outLocation[0] * 2) < endX / 5) {
                    if (first >= 5) {
                        first = first - 1;
                    }
                }
                currentPosition = first - 2;
                // currentPosition already equals the argument, so this takes the same-cell branch
                // and snaps the strip.
                setDateViewPosition(currentPosition);
                if (positionChangeListener != null) {
                    positionChangeListener.onPositionChanged(currentPosition - 2, true);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    public void setPositionChangeListener(OnPositionChangeListener listener) {
        this.positionChangeListener = listener;
    }

    public interface OnPositionChangeListener {
        void onPositionChanged(int position, boolean change);
    }
}
