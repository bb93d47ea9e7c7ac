/*
 * Declares two item-holder callbacks: b's B calls a, and b's y returns b's result.
 */
package com.yanzhenjie.recyclerview.swipe.m;

import androidx.recyclerview.widget.RecyclerView;

public interface c_2 {
    void a(RecyclerView.c0 viewHolder);

    boolean b(RecyclerView.c0 source, RecyclerView.c0 target);
}
