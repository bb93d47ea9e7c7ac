/*
 * Grid adapter for share targets: each ShareItem supplies a label and a logo drawable, and views
 * are reused through an ItemHolder kept in the view's tag.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.ShareItem;
import com.syvolin.log.AntsLog;

import java.util.List;

public class ShareGridAdapter extends BaseAdapter {
    public static final String TAG = "ShareGridAdapter";
    private Context context;
    private List<ShareItem> dataList;

    class ItemHolder {
        TextView label;
        ImageView logo;

        ItemHolder() {
        }
    }

    public ShareGridAdapter(Context context, List<ShareItem> list) {
        this.context = context;
        this.dataList = list;
    }

    public int getCount() {
        // The list must be non-null; there is no guard for a missing list here.
        return this.dataList.size();
    }

    public ShareItem getItem(int position) {
        return this.dataList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ItemHolder itemHolder;
        ShareItem item = getItem(position);
        // Logs every bind at warning level with the item's toString, so a scrolling grid logs once
        // per shown cell.
        AntsLog.w(TAG, "position: " + position + " item: " + item.toString());
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.grid_item_share, null);
            itemHolder = new ItemHolder();
            itemHolder.label = view.findViewById(R.id.share_label);
            itemHolder.logo = view.findViewById(R.id.share_logo);
            // The holder caches both child views so a reused view skips the findViewById lookups;
            // the else branch depends on this tag.
            view.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) view.getTag();
        }
        itemHolder.label.setText(item.getLabel());
        itemHolder.logo.setImageResource(item.getLogoRes());
        return view;
    }
}
