package com.syvolin.base.view.calendar;

/** OnDateChangedListener under the name some screens implement. */
public interface OnDateChangedListener2 extends OnDateChangedListener {
}
