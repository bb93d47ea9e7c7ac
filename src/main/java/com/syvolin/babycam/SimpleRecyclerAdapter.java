/*
 * Adapts a list to a RecyclerView: subclasses build the view holder from one inflated layout
 * resource and bind each item, while this class handles counting, click forwarding and list edits.
 * Each edit method changes the held list and then calls notifyDataSetChanged, so every row is
 * rebound rather than just the changed one. A row click reports the position captured at bind time
 * to at most one listener.
 */
package com.syvolin.babycam;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SimpleRecyclerAdapter<VH extends RecyclerView.ViewHolder, T>
        extends RecyclerView.Adapter<VH> {
    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    private static final String TAG = "SimpleRecyclerAdapter";
    private int layoutResource;
    private List<T> data;
    private LayoutInflater layoutInflater;
    public Context context;
    private OnItemClickListener listener = null;

    protected SimpleRecyclerAdapter(Context mContext, List<T> mData, int mResource) {
        data = mData;
        layoutResource = mResource;
        layoutInflater = LayoutInflater.from(mContext);
        context = mContext;
    }

    public void addData(T datum, int index) {
        data.add(index, datum);
        this.notifyDataSetChanged();
    }

    public abstract void bindView(VH viewHolder, T data);

    /**
     * Called from onBindViewHolder; subclasses that need the row position override this, otherwise
     * the position is dropped and the two-argument form runs.
     */
    public void bindView(VH viewHolder, T data, int position){
        bindView(viewHolder,data);
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Returns -1 for null without searching; otherwise the first index equal by equals, or -1 when
     * absent.
     */
    public int getDataIndex(T datum) {
        if (datum != null) {
            return data.indexOf(datum);
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public OnItemClickListener getListener() {
        return listener;
    }

    @Override
    public void onBindViewHolder(final VH viewHolder, final int pos) {
        // A new click handler is set at every bind so it reports this row's position; the listener
        // is looked up at click time, so one set after binding still receives clicks.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "item is onClick: " + pos);
                if (listener != null) {
                    listener.onItemClick(pos);
                }
            }
        });
        bindView(viewHolder, data.get(pos),pos);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int pos) {
        return buildViewHolder(layoutInflater.inflate(layoutResource, null));
    }

    public abstract VH buildViewHolder(View itemView);

    /**
     * Indexes at or past the end are ignored, but a negative index still reaches List.remove.
     */
    public void removeData(int index) {
        if (index >= data.size()) { return; }
        data.remove(index);
        this.notifyDataSetChanged();

    }

    public void setData(List<T> d) {
        if (data != null) {
            data = null;
        }
        data = d;
        this.notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener mListener) {
        listener = mListener;
    }

    public T getData(int pos){
        if (pos >= data.size()) { return null; }
        return data.get(pos);
    }

    public void addData(T datum) {
        data.add(datum);
        this.notifyDataSetChanged();
    }

    public void removeData(T datum) {

        data.remove(datum);
        this.notifyDataSetChanged();
    }
}
