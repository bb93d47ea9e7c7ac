/*
 * Generic RecyclerView adapter over a list of models that share one row layout. Subclasses build
 * the holder from the inflated view and fill it from a model. Each bind also sets a row click that
 * reports the position to an optional listener.
 */
package com.dorvania.yicamera.soundfile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SimpleRecyclerAdapter2<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {
	private List<T> items;
	private int layoutResId;
	private LayoutInflater inflater;
	private SimpleRecyclerAdapter2.OnItemClickListener itemClickListener = null;
	
	// 绑定item内容与业务的接口
	public abstract void bindView(VH holder, T model);
	// 构造viewholder的接口
	public abstract VH buildViewHolder(View view);
	
	protected SimpleRecyclerAdapter2(Context context, List<T> items, int resLayoutResId) {
		this.items = items;
		this.layoutResId = resLayoutResId;
		this.inflater = LayoutInflater.from(context);
	}
	
	//带位置下标的绑定holder
	public void bindView(final VH holder, final T model, int position) {
		this.bindView(holder, model);
	}
	
	public void setOnItemClickListener(SimpleRecyclerAdapter2.OnItemClickListener listener){
		itemClickListener = listener;
	}
	
	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return (items == null ? 0 : items.size());
	}
	
	@Override
	public void onBindViewHolder(VH holder, int position) {
		final int pos = position;
		// Captures the position at bind time; if items move without a rebind, the reported index
		// is the old one.
		holder.itemView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Log.i("SimpleRecyclerAdapter", "item is onClick: "+pos );
				if (itemClickListener != null) {
					itemClickListener.onItemClick(pos);
				}
			}
		});
		this.bindView(holder, this.items.get(position), position);
	}
	
	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates with attachToRoot false, because RecyclerView attaches the row itself.
		return this.buildViewHolder(this.inflater.inflate(this.layoutResId, parent, false));
	}
	
	public void removeData(T model) {
		// Removes the first equal model and redraws all rows.
		this.items.remove(model);
		this.notifyDataSetChanged();
	}
	
	public void setData(List<T> modelList) {
		if (this.items != null) {
			// Clears the previous list in place before swapping in the new one, so any other
			// reference to it sees it emptied.
			this.items.clear();
			this.items = null;
		}
		this.items = modelList;
		this.notifyDataSetChanged();
	}
	
	//定义表项点击回调接口
	public interface OnItemClickListener {
		void onItemClick(int position);
	}
}
