package com.syvolin.base;

/** com.syvolin.base.view.StickyHeaderAdapter under the name some adapters implement. */
public interface StickyHeaderAdapter extends com.syvolin.base.view.StickyHeaderAdapter {
}
