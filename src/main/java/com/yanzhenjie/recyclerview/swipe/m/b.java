/*
 * Holds two boolean switches and three optional listeners, and answers the superclass's overridden
 * hooks from them. q() and r() return the switches set through C and D. k() builds its flag pair
 * from the d_2 provider when one is set, and otherwise from the layout manager's type and u2()
 * value. y and B forward to the c_2 listener. A and c report a state number to the e_2 listener,
 * with c always reporting 0, and u fades the item while actionState is 1.
 */
package com.yanzhenjie.recyclerview.swipe.m;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.k;

public class b extends k.f_2 {

    /**
     * Set by D and returned by r().
     */
    private boolean h;
    /**
     * Set by C and returned by q().
     */
    private boolean g;
    private c_2 e;
    private e_2 f;
    private d_2 d;

    public void C(boolean enabled) {
        this.g = enabled;
    }

    public void D(boolean enabled) {
        this.h = enabled;
    }

    public void E(c_2 listener) {
        this.e = listener;
    }

    public void F(d_2 provider) {
        this.d = provider;
    }

    public void G(e_2 listener) {
        this.f = listener;
    }

    @Override
    public void A(RecyclerView.c0 viewHolder, int actionState) {
        e_2 listener;
        super.A(viewHolder, actionState);
        // State 0 is never forwarded here; c reports 0 itself after super.c runs.
        if (actionState != 0 && (listener = this.f) != null) {
            listener.a(viewHolder, actionState);
        }
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
        super.c(recyclerView, viewHolder);
        e_2 listener = this.f;
        if (listener != null) {
            listener.a(viewHolder, 0);
        }
    }

    @Override
    public boolean q() {
        return this.g;
    }

    @Override
    public boolean r() {
        return this.h;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
        if (this.d != null) {
            // The provider's b result is passed first and its a result second.
            return k.f_2.t(this.d.b(recyclerView, viewHolder), this.d.a(recyclerView, viewHolder));
        }

        // default movement flags depend on the layout manager's orientation
        RecyclerView.o layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if (((LinearLayoutManager) layoutManager).u2() == 0) {
                // For a grid, a u2() value of 0 yields t(15, 3) and any other value t(15, 12).
                return k.f_2.t(15, 3);
            }
            return k.f_2.t(15, 12);
        } else if (!(layoutManager instanceof LinearLayoutManager)) {
            // Any manager that is neither grid nor linear, including a null one, gets t(0, 0).
            return k.f_2.t(0, 0);
        } else {
            if (((LinearLayoutManager) layoutManager).u2() == 0) {
                return k.f_2.t(12, 3);
            }
            return k.f_2.t(3, 12);
        }
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.c0 viewHolder, RecyclerView.c0 target) {
        c_2 listener = this.e;
        if (listener != null) {
            return listener.b(viewHolder, target);
        }
        // Without a listener, y always returns false.
        return false;
    }

    @Override
    public void B(RecyclerView.c0 viewHolder, int direction) {
        c_2 listener = this.e;
        if (listener != null) {
            listener.a(viewHolder);
        }
    }

    @Override
    public void u(Canvas canvas, RecyclerView recyclerView, RecyclerView.c0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float alpha;
        // fade the item out while it is being swiped
        if (actionState == 1) {
            RecyclerView.o layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                int u2 = ((LinearLayoutManager) layoutManager).u2();
                if (u2 == 0) {
                    // Worked: with an item height of 200 and a dY of 50, alpha is 1 - 50/200 =
                    // 0.75, and it reaches 0 at a dY of 200; larger offsets give values below 0,
                    // which are passed on as they are.
                    alpha = 1.0f - (Math.abs(dY) / ((float) viewHolder.itemView.getHeight()));
                } else if (u2 != 1) {
                    alpha = 1.0f;
                } else {
                    alpha = 1.0f - (Math.abs(dX) / ((float) viewHolder.itemView.getWidth()));
                }
            } else {
                alpha = 1.0f;
            }
            viewHolder.itemView.setAlpha(alpha);
        }
        // Runs for every action state, after any alpha change above.
        super.u(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
