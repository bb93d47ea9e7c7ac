/*
 * Creates a b callback in its own constructor and hands it to the superclass. It keeps L()'s
 * result, cast to b, in a field. It forwards two boolean switches and three listener setters to
 * that object.
 */
package com.yanzhenjie.recyclerview.swipe.m;

public class a extends androidx.recyclerview.widget.f_2 {

    private b E;

    public a() {
        this(new b());
    }

    public void M(boolean enabled) {
        this.E.C(enabled);
    }

    public void N(boolean enabled) {
        this.E.D(enabled);
    }

    public void O(c_2 listener) {
        this.E.E(listener);
    }

    public void P(d_2 provider) {
        this.E.F(provider);
    }

    public void Q(e_2 listener) {
        this.E.G(listener);
    }

    private a(b callback) {
        super(callback);
        this.E = (b) L();
    }
}
