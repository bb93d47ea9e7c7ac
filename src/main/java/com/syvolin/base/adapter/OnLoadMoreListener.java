package com.syvolin.base.adapter;

import android.view.View;

/**
 * A tap on a row of a BaseAdapter2 list, with the row's view and position.
 */
public interface OnLoadMoreListener {
    void onItemClick(View view, int position);
}
