package com.syvolin.base.view;

import android.content.Context;

/** The row divider under the name some lists use. */
public class LineDividerDecoration extends DividerItemDecoration {
    public LineDividerDecoration(Context context, int color) {
        super(context, color);
    }
}
