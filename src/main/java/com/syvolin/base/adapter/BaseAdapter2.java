package com.syvolin.base.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter whose rows all inflate one layout (layoutId) into a CommonViewHolder.
 * Subclasses give the count and fill each row in onBindViewData; a tap on a row goes to the item
 * click listener and a long press to the long-click listener, each with the row's position.
 */
public abstract class BaseAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int layoutId;
    private com.syvolin.base.adapter.OnLoadMoreListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public BaseAdapter2() {
    }

    public BaseAdapter2(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract void onBindViewData(CommonViewHolder holder, int position);

    /**
     * The item shown at a row. This adapter keeps no items of its own, so it has none; adapters
     * that hold their rows' items return them.
     */
    public Object getItemData(int position) {
        return null;
    }

    public void setItemClickListener(com.syvolin.base.adapter.OnLoadMoreListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public com.syvolin.base.adapter.OnLoadMoreListener getItemClickListener() {
        return itemClickListener;
    }

    public OnItemLongClickListener getItemLongClickListener() {
        return itemLongClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CommonViewHolder viewHolder = (CommonViewHolder) holder;
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, viewHolder.getAdapterPosition());
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener == null) {
                    return false;
                }
                itemLongClickListener.onItemLongClick(v, viewHolder.getAdapterPosition());
                return true;
            }
        });
        onBindViewData(viewHolder, position);
    }

    /**
     * Row holder that finds each child view once and keeps it.
     */
    public static class CommonViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> views = new SparseArray<>();

        public CommonViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return (V) view;
        }

        public TextView getTextView(int id) {
            return getView(id);
        }

        public ImageView getImageView(int id) {
            return getView(id);
        }

        public ProgressBar getProgressBar(int id) {
            return getView(id);
        }
    }

    /** A tap on a row. */
    public interface OnLoadMoreListener extends com.syvolin.base.adapter.OnLoadMoreListener {
    }

    /** A tap on a row (the same listener under another name). */
    public interface OnItemClickListener extends com.syvolin.base.adapter.OnLoadMoreListener {
    }

    /**
     * A long press on a row. Some screens name it onItemDelete: either one may be overridden.
     */
    public interface OnItemLongClickListener {
        default void onItemLongClick(View view, int position) {
            onItemDelete(view, position);
        }

        default void onItemDelete(View view, int position) {
        }
    }
}
