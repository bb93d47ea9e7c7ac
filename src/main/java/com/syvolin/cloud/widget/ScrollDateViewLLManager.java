package com.syvolin.cloud.widget;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose l() and m() report two public flags instead of the base result. Every
 * other override only forwards to super.
 */
public class ScrollDateViewLLManager extends LinearLayoutManager {
    public boolean verticalScrollEnabled;
    public boolean horizontalScrollEnabled;

    /**
     * Both constructors call this. Left at the field default of false, neither l() nor m() would
     * return true.
     */
    private void initScrollFlags() {
        verticalScrollEnabled = true;
        horizontalScrollEnabled = true;
    }

    public ScrollDateViewLLManager(Context context) {
        super(context);
        initScrollFlags();
    }

    public ScrollDateViewLLManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initScrollFlags();
    }

    /**
     * The forwarding overrides from here down to h() leave base behaviour unchanged.
     */
    @Override
    protected int t2(RecyclerView.z state) {
        return super.t2(state);
    }

    @Override
    protected boolean v2() {


        return super.v2();
    }

    @Override
    public int u2() {
        return super.u2();
    }

    @Override
    public int h2() {
        return super.h2();
    }

    @Override
    public int d2() {
        return super.d2();
    }

    @Override
    public boolean w2() {
        return super.w2();
    }

    @Override
    public boolean O1() {
        return super.O1();
    }

    @Override
    public int e2() {
        return super.e2();
    }

    @Override
    public RecyclerView.p E() {
        return super.E();
    }

    @Override
    public int s(RecyclerView.z state) {
        return super.s(state);
    }

    @Override
    public int r(RecyclerView.z state) {
        return super.r(state);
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
    public void H2(int position, int offset) {
        super.H2(position, offset);
    }

    @Override
    public void I2(int orientation) {
        super.I2(orientation);
    }

    @Override
    public void K2(boolean reverseLayout) {
        super.K2(reverseLayout);
    }

    @Override
    public void J2(boolean stackFromEnd) {
        super.J2(stackFromEnd);
    }

    @Override
    public int Y1() {
        return super.Y1();
    }

    @Override
    public View D(int position) {
        return super.D(position);
    }

    @Override
    public void A1(int position) {
        super.A1(position);
    }

    @Override
    public void Z0(RecyclerView.v recycler, RecyclerView.z state) {
        super.Z0(recycler, state);
    }

    @Override
    public PointF a(int targetPosition) {
        return super.a(targetPosition);
    }

    @Override
    public int z1(int dx, RecyclerView.v recycler, RecyclerView.z state) {
        return super.z1(dx, recycler, state);
    }

    @Override
    public int B1(int dy, RecyclerView.v recycler, RecyclerView.z state) {
        return super.B1(dy, recycler, state);
    }

    @Override
    public void e1(Parcelable state) {
        super.e1(state);
    }

    @Override
    public Parcelable f1() {
        return super.f1();
    }

    @Override
    public void M0(AccessibilityEvent event) {
        super.M0(event);
    }

    @Override
    public void K0(RecyclerView recyclerView, RecyclerView.v recycler) {
        super.K0(recyclerView, recycler);
    }

    @Override
    public View L0(View focused, int direction, RecyclerView.v recycler, RecyclerView.z state) {
        return super.L0(focused, direction, recycler, state);
    }

    @Override
    public void L1(RecyclerView recyclerView, RecyclerView.z state, int position) {
        super.L1(recyclerView, state, position);
    }

    @Override
    public void h(String message) {
        super.h(message);
    }

    /**
     * Returns the flag alone; the orientation set through I2 plays no part.
     */
    @Override
    public boolean l() {
        return this.horizontalScrollEnabled;
    }

    /**
     * Also true by default, so for a horizontal manager this returns true until the flag is
     * cleared.
     */
    @Override
    public boolean m() {
        return this.verticalScrollEnabled;
    }
}
