package com.syvolin.base.view;

/** StickyHeaderAdapter under the name some adapters implement. */
public interface StickyGridHeaderAdapter extends StickyHeaderAdapter {
}
