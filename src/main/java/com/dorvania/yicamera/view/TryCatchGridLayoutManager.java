package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TryCatchGridLayoutManager extends GridLayoutManager {
    public TryCatchGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TryCatchGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public boolean O1() {
        return false;
    }

    /**
     * Any Exception from the superclass call is printed, and 0 is returned instead.
     */
    @Override
    public int B1(final int dx, final RecyclerView.v recycler,
                    final RecyclerView.z state) {
        try {
            return super.B1(dx, recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only IndexOutOfBoundsException is caught and printed here. Other exceptions still propagate.
     */
    @Override
    public void Z0(RecyclerView.v recycler, RecyclerView.z state) {
        try {
            super.Z0(recycler,state);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }
}
