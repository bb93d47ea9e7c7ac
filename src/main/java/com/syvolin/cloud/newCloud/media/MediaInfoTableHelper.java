/*
 * Adds label and value rows to a TableLayout and fills or updates their two TextViews. Each row is
 * inflated from a layout, bound through a holder cached in the row's tag, and then attached.
 * updateValue reuses that cached holder, so later refreshes of the same row skip the view lookups.
 */
package com.syvolin.cloud.newCloud.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syvolin.cloud.R;

public class MediaInfoTableHelper {
    private Context context;
    public TableLayout table;

    public MediaInfoTableHelper(Context context, TableLayout table) {
        this.context = context;
        this.table = table;
    }

    /**
     * Inflating with the table as parent but without attaching gives the row the table's layout
     * params. addView then attaches it once, and the row itself is returned so callers can later
     * pass it to updateValue.
     */
    public View addRow(int layoutId, String name, String value) {
        ViewGroup tableRow = (ViewGroup) LayoutInflater.from(context)
                .inflate(layoutId, table, false);

        bindRow(tableRow, name, value);

        table.addView(tableRow);
        return tableRow;
    }

    public View addRowFromResource(int resId, String value) {
        String name = context.getString(resId);
        return addDefaultRow(name, value);
    }

    public View addDefaultRow(String name, String value) {
        return addRow(R.layout.cl_table_media_info_row2, name, value);
    }

    public ViewHolder getViewHolder(View convertView) {
        // The row's tag must be empty or hold a holder set here, because any other tag object
        // fails this cast.
        ViewHolder vh = (ViewHolder) convertView.getTag();
        if (vh == null) {
            vh = new ViewHolder();
            vh.nameView = convertView.findViewById(R.id.name);
            vh.valueView = convertView.findViewById(R.id.value);

            convertView.setTag(vh);
        }

        return vh;
    }

    public void bindRow(View convertView, String name, String value) {
        ViewHolder vh = getViewHolder(convertView);
        vh.setName(name);
        vh.setValue(value);
    }

    public void updateValue(View convertView, String value) {
        ViewHolder vh = getViewHolder(convertView);
        vh.setValue(value);
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView valueView;

        /**
         * The null checks let a layout that lacks the name or value id still bind without failing.
         */
        public void setName(String name) {
            if (nameView != null)
                nameView.setText(name);
        }

        public void setValue(String value) {
            if (valueView != null)
                valueView.setText(value);
        }
    }
}
