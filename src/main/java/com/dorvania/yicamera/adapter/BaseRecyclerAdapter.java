/*
 * Base RecyclerView adapter that inflates one fixed layout for every item and wraps it in a
 * SparseViewHolder, whose typed getters cache child views by id. Each bind first sets the item
 * view's enabled state and its click and long-click listeners from the adapter's current
 * listeners, then hands the holder and position to the subclass's bindItem. A view only picks up a
 * listener change when it is bound again, so listeners set after binding reach existing rows only
 * on their next bind.
 */
package com.dorvania.yicamera.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter {
    private boolean clickable = true;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private int layoutResId;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Holder whose view lookups go through a per-holder cache, so repeated binds of a recycled
     * view avoid repeated findViewById walks.
     */
    public static final class SparseViewHolder extends RecyclerView.ViewHolder {
        private SparseArray<View> views;

        public SparseViewHolder(View itemView) {
            super(itemView);
        }

        // Looks the view up once and caches it by id
        private View findCachedView(int id) {
            if (this.views == null) {
                this.views = new SparseArray();
            }
            View view = (View) this.views.get(id);
            // A cached null looks the same as no entry, so an id that is not in the layout is
            // searched again on every call.
            if (view != null) {
                return view;
            }
            view = this.itemView.findViewById(id);
            this.views.put(id, view);
            return view;
        }

        public Button getButton(int id) {
            return (Button) findView(id);
        }

        public ImageView getImageView(int id) {
            return (ImageView) findView(id);
        }

        public ProgressBar getProgressBar(int id) {
            return (ProgressBar) findView(id);
        }

        public TextView getTextView(int id) {
            return (TextView) findView(id);
        }

        /**
         * Unchecked cast to whatever type the caller assigns to; the typed getters above rely on
         * it, and a mismatch shows up as a ClassCastException at the call site.
         */
        public <V extends View> V findView(int id) {
            return (V) findCachedView(id);
        }
    }

    public BaseRecyclerAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        holder.itemView.setEnabled(this.clickable);
        if (this.itemClickListener != null) {
            // The position is captured at bind time, so a click reports the position this view had
            // when it was last bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BaseRecyclerAdapter.this.itemClickListener.onItemClick(v, position);
                }
            });
        } else {
            // Clearing the listener matters because holders are recycled; without it a view would
            // keep the listener from an earlier bind.
            holder.itemView.setOnClickListener(null);
        }
        if (this.itemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (BaseRecyclerAdapter.this.itemLongClickListener != null) {
                        BaseRecyclerAdapter.this.itemLongClickListener.onItemLongClick(v, position);
                    }
                    // Returning true consumes the long press, so the normal click handling
                    // does not run as well.
                    return true;
                }
            });
        } else {
            holder.itemView.setOnLongClickListener(null);
        }
        // Every holder is cast to SparseViewHolder, which holds only while onCreateViewHolder,
        // here or in a subclass, produces that type.
        bindItem((SparseViewHolder) holder, position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new SparseViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.layoutResId, parent, false));
    }

    public abstract void bindItem(SparseViewHolder holder, int position);
}
