package com.dorvania.yicamera.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter that can place one extra view at position 0, ahead of the layout-based items.
 */
public abstract class HeaderRecyclerAdapter extends BaseRecyclerAdapter {
    private View headerView;

    public HeaderRecyclerAdapter(int layoutId) {
        super(layoutId);
    }

    // View type 0 is the header, 1 a normal item
    @Override
    public int getItemViewType(int position) {
        // With no header, every position is a normal item.
        if (headerView == null) {
            return 1;
        } else if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // This tells RecyclerView that an item appeared at position 0, so the subclass's item
        // count must include the header.
        notifyItemInserted(0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header at position 0 is never bound, so neither the click listeners nor bindItem run for it.
        if (headerView != null && position == 0) {
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (headerView == null || viewType != 0) {
            return super.onCreateViewHolder(parent, viewType);
        }
        // The given header view is wrapped as it is rather than inflated from layoutId.
        return new SparseViewHolder(headerView);
    }
}
