package com.syvolin.yiplayer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose two scroll checks read public flags. Every other override passes
 * straight to the superclass, so removing those leaves behaviour unchanged.
 */
public class ScrollDateViewLLManager extends LinearLayoutManager {

    // Read by the scroll-capability overrides below
    public boolean verticalScrollEnabled;
    public boolean horizontalScrollEnabled;

    /**
     * This is the only constructor, so code that builds the manager must supply all four attribute
     * arguments.
     */
    public ScrollDateViewLLManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initScrollFlags();
    }

    /**
     * Both flags start true. A caller has to clear one explicitly to turn that axis off.
     */
    private void initScrollFlags(){
        verticalScrollEnabled = true;
        horizontalScrollEnabled = true;
    }

    /**
     * This pass-through and the similar overrides below only call super with the same arguments.
     */
    @Override
    protected int t2(RecyclerView.z state) {
        return super.t2(state);
    }

    @Override
    public boolean m() {
        // The flag is read on every call, so writing the field takes effect at the next query.
        return verticalScrollEnabled;
    }


    @Override
    public boolean l() {
        // This is the horizontal counterpart of m(). It also reads the field on every call and
        // keeps no cached value.
        return horizontalScrollEnabled;
    }

    @Override
    public android.view.View D(int position) {
        return super.D(position);
    }

    @Override
    public android.graphics.PointF a(int targetPosition) {
        return super.a(targetPosition);
    }

    @Override
    public int r(RecyclerView.z state) {
        return super.r(state);
    }


    @Override
    public int s(RecyclerView.z state) {
        return super.s(state);
    }

    @Override
    public int t(RecyclerView.z state) {
        return super.t(state);
    }

    @Override
    public int u(RecyclerView.z state) {
        return super.u(state);
    }

    @Override
    public int v(RecyclerView.z state) {
        return super.v(state);
    }

    @Override
    public int w(RecyclerView.z state) {
        return super.w(state);
    }

    @Override
    public void L1(RecyclerView recyclerView, RecyclerView.z state, int position) {
        super.L1(recyclerView, state, position);
    }

    @Override
    protected boolean v2() {
        return super.v2();
    }

    @Override
    public void I2(int position) {
        super.I2(position);
    }

    @Override
    public void H2(int position, int offset) {
        super.H2(position, offset);
    }

    @Override
    public void J2(boolean reverseLayout) {
        super.J2(reverseLayout);
    }

    @Override
    public int h2() {
        return super.h2();
    }

    @Override
    public int Y1() {
        return super.Y1();
    }

    @Override
    public int d2() {
        return super.d2();
    }

    @Override
    public int e2() {
        return super.e2();
    }

    @Override
    public int u2() {
        return super.u2();
    }

    @Override
    public void K2(boolean stackFromEnd) {
        super.K2(stackFromEnd);
    }

    @Override
    public boolean O1() {
        return super.O1();
    }

    @Override
    public boolean w2() {
        return super.w2();
    }

    @Override
    public void h(String message) {
        super.h(message);
    }

    @Override
    public android.view.View L0(android.view.View view, int i, RecyclerView.v recycler, RecyclerView.z state) {
        return super.L0(view, i, recycler, state);
    }

    @Override
    public void M0(android.view.accessibility.AccessibilityEvent event) {
        super.M0(event);
    }

    @Override
    public void e1(android.os.Parcelable state) {
        super.e1(state);
    }

    @Override
    public android.os.Parcelable f1() {
        return super.f1();
    }

    @Override
    public void Z0(RecyclerView.v recycler, RecyclerView.z state) {
        super.Z0(recycler, state);
    }

    @Override
    public void K0(RecyclerView view, RecyclerView.v recycler) {
        super.K0(view, recycler);
    }

    @Override
    public RecyclerView.p E() {
        return super.E();
    }

    @Override
    public int z1(int dx, RecyclerView.v recycler, RecyclerView.z state) {
        return super.z1(dx, recycler, state);
    }

    @Override
    public int B1(int dx, RecyclerView.v recycler, RecyclerView.z state) {
        return super.B1(dx, recycler, state);
    }

    @Override
    public void A1(int position) {
        super.A1(position);
    }
}
