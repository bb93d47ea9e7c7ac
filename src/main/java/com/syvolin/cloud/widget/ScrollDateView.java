/*
 * Shows a horizontal strip of days, five slots wide, that rests with the chosen day in the middle
 * slot. Two invisible padding items sit at each end, so day i lives at adapter position i + 2 and
 * listeners get the adapter position minus 2. currentPosition holds the chosen adapter position. A
 * tap, an idle scroll, setPosition or setVideoDays move it through setDateViewPosition, which
 * scrolls and re-binds so the chosen day gets the stronger text colour. setDateViewPosition and
 * setPosition do nothing while the view is disabled.
 */
package com.syvolin.cloud.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.base.adapter.BaseAdapter2;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.bean.CloudVideoDay;

import java.util.ArrayList;

public class ScrollDateView extends RecyclerView {
    private ArrayList<CloudVideoDay> videoDays = new ArrayList<>();
    private ScrollDateViewLLManager layoutManager;
    private Activity activity;
    private BaseAdapter2 dateAdapter = new BaseAdapter2(R.layout.cl_item_seek_date_list) {

        @Override
        public int getItemCount() {
            // Days plus four padding items. With 10 days the count is 14, and the days sit at
            // positions 2 to 11.
            return videoDays.size() + 5 - 1;
        }

        @Override
        public void onBindViewData(CommonViewHolder holder, int position) {

            ViewGroup.LayoutParams layoutParams = holder.getView(R.id.llItem).getLayoutParams();
            // Each slot is a fifth of the short side less 40dp. At 1080px and density 3 that is
            // (1080 - 120) / 5 = 192px.
            int itemWidth = (ScreenUtils.getScreenShortSide(ScrollDateView.this.getContext()) - ScreenUtils.dpToPxInt(40, ScrollDateView.this.getContext())) / 5;
            layoutParams.width = itemWidth;
            holder.getView(R.id.llItem).setLayoutParams(layoutParams);

            // Positions 0 and 1 and the last two positions are blank padding, kept INVISIBLE so
            // they still fill their slot.
            if (position < 2 || position >= videoDays.size() + 2) {
                holder.getView(R.id.llItem).setVisibility(INVISIBLE);
            } else {
                CloudVideoDay videoDay = videoDays.get(position - 2);
                holder.getView(R.id.llItem).setVisibility(VISIBLE);
                // timeStamp is in seconds and is turned into milliseconds for formatting.
                String date = DateUtils2.INSTANCE.formatMonthDay(videoDay.timeStamp * 1000L);
                holder.getTextView(R.id.tvDate).setText(date);
                if (videoDay.isHasVideo) {
                    holder.getImageView(R.id.ivDot).setVisibility(VISIBLE);
                } else {
                    holder.getImageView(R.id.ivDot).setVisibility(INVISIBLE);
                }
                if (position== currentPosition){
                    holder.getTextView(R.id.tvDate).setTextColor(getResources().getColor(R.color.color_242424_80));
                }else {
                    holder.getTextView(R.id.tvDate).setTextColor(getResources().getColor(R.color.color_242424_30));
                }
            }

        }
    };
    private int currentPosition;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (!isEnabled()) {
                return;
            }
            if (newState == SCROLL_STATE_IDLE) {
                // The strip rests on the day under its middle.
                View view = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
                if (view==null){
                    return;
                }
                // currentPosition is set before the call, so setDateViewPosition takes its
                // equal-position branch and nudges the centred day into place.
                currentPosition = getChildAdapterPosition(view);

                setDateViewPosition(currentPosition);
                if (positionChangeListener != null) {
                    // Reports the day index, not the adapter position.
                    positionChangeListener.onPositionChanged(currentPosition - 2);
                }
            }
        }
    };
    private PositionChangeListener positionChangeListener;

    public interface PositionChangeListener {
        void onPositionChanged(int position);
    }

    public ScrollDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ScrollDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        activity = (Activity) context;
        setHasFixedSize(true);
        layoutManager = new ScrollDateViewLLManager((activity));
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        setAdapter(dateAdapter);
        addOnScrollListener(scrollListener);
        // The listener is told of the tap even when setDateViewPosition returns early because the
        // view is disabled.
        dateAdapter.setItemClickListener(new BaseAdapter2.OnLoadMoreListener() {
            @Override
            public void onItemClick(View view, int position) {
                setDateViewPosition(position);
                if (positionChangeListener != null) {
                    positionChangeListener.onPositionChanged(position - 2);
                }
            }
        });

    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Takes an adapter position and does nothing while disabled. The value passed to
     * smoothScrollToPosition lies two items past the target in the direction of travel: moving from 5 to 8 passes 10, and moving
     * from 8 to 5 passes 3.
     */
    public void setDateViewPosition(int position) {
        if (!this.isEnabled()) {
            return;
        }
        // For the same position, the first visible child's window x picks the direction. With
        // 192px slots, a child at x -60 gives 120, which is below 192, so the list scrolls toward
        // position - 2. A child at x -130 gives 260, so it scrolls toward position + 2.
        if (position == currentPosition) {
            View view = layoutManager.getChildAt(0);
            if (view==null){
                return;
            }
            int[] location = new int[2];
            view.getLocationInWindow(location);
            if (Math.abs(location[0] * 2) < (ScreenUtils.getScreenShortSide(getContext()) - ScreenUtils.dpToPxInt(40, getContext())) / 5) {
                smoothScrollToPosition(position - 2);
            } else {
                smoothScrollToPosition(position + 2);
            }
        } else {
            if (position > currentPosition) {
                smoothScrollToPosition(position + 2);
            } else {
                smoothScrollToPosition(position - 2);
            }

        }
        currentPosition = position;
        // Re-binds every item, so only the new currentPosition gets the stronger colour.
        dateAdapter.notifyDataSetChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // layoutManager is null until initView runs. These flags are what the manager's
        // canScrollHorizontally() and canScrollVertically() return, so disabling the view also blocks scrolling.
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

    /**
     * Takes a day index, unlike setDateViewPosition, and reports it even when it equals the
     * current day.
     */
    public void setPosition(int position) {
        if (!isEnabled()) {
            return;
        }
        setDateViewPosition(position + 2);
        if (positionChangeListener != null) {
            positionChangeListener.onPositionChanged(position );
        }

    }

    public void setPositionChangeListener(PositionChangeListener positionChangeListener) {
        this.positionChangeListener = positionChangeListener;
    }

    /**
     * The list is kept by reference. An empty list leaves the chosen position at 1, a padding
     * slot.
     */
    public void setVideoDays(ArrayList<CloudVideoDay> mDayList) {
        videoDays = mDayList;
        if (getChildCount() == 0) {
            // Not laid out yet: a smooth scroll would be dropped, so the first layout puts the last day in the middle.
            currentPosition = mDayList.size() - 1 + 2;
            // Example: 10 days give currentPosition 11 and a jump to 13, the last padding item,
            // which leaves position 11 in the middle of the five visible slots.
            scrollToPosition(currentPosition + 2);
            dateAdapter.notifyDataSetChanged();
            return;
        }
        dateAdapter.notifyDataSetChanged();
        // Unlike setPosition, this does not notify positionChangeListener.
        setDateViewPosition(mDayList.size() - 1 + 2);
    }
}
