/*
 * Adds an optional header row on top of a BaseAdapter2 list. Once a header view is set,
 * getItemViewType reports type 0 for position 0 and type 1 for every other row. onCreateViewHolder
 * wraps the header view for type 0, and onBindViewHolder leaves position 0 unbound.
 */
package com.syvolin.base.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class HeaderAdapter extends BaseAdapter2 {
    private View headerView;

    public HeaderAdapter(int layoutId) {
        super(layoutId);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Signals one new row at the top so the list redraws with the header in place.
        notifyItemInserted(0);
    }

    @Override
    public int getItemViewType(int position) {
        if(headerView == null) {
            return 1;
        }
        if(position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(position == 0) return;
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        if(headerView != null && layoutId == 0) {
            return new CommonViewHolder(headerView);
        }
        return super.onCreateViewHolder(parent, layoutId);
    }
}
