package com.syvolin.base.adapter.listener;

/**
 * A tap on a row of a BaseAdapter2 list (the same listener under another name).
 */
public interface ItemClickListener extends com.syvolin.base.adapter.OnLoadMoreListener {
}
