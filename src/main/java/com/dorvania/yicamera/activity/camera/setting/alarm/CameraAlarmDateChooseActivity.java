/*
 * Lets the user tick days in a list built from the alert_custom_time string array. The starting
 * selection comes from the 1-based, comma-separated CustomizeAlertDateIndex extra. Taps flip a
 * row's selected flag in dateItems and refresh DateAdapter. Back and the toolbar icon both return
 * the ticked positions, ascending and comma-joined, under the same key with RESULT_OK, so leaving
 * always replaces the caller's selection.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

import java.util.ArrayList;
import java.util.List;

public class CameraAlarmDateChooseActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener {
    private List<DateItem> dateItems;
    private DateAdapter dateAdapter;

    /**
     * Each incoming number n ticks row n - 1, so "2,4" ticks rows 1 and 3. A missing or empty
     * extra leaves every row unticked.
     */
    private List<DateItem> buildDateItems() {
        List<DateItem> items = new ArrayList<>();

        String selectedString = getIntent().getStringExtra("CustomizeAlertDateIndex");
        String[] titles = getResources().getStringArray(R.array.alert_custom_time);

        // Boolean array slots start as null, so they are all set to false before being unboxed
        // into item.selected.
        Boolean[] booleans = new Boolean[titles.length];
        for (int i = 0; i < booleans.length; i++) {
            booleans[i] = false;
        }

        if (!TextUtils.isEmpty(selectedString)) {
            String[] selectedDays = selectedString.split(",");
            for (int i = 0; i < selectedDays.length; i++) {
                int num = Integer.valueOf(selectedDays[i]);
                booleans[num - 1] = true;
            }
        }
        for (int i = 0; i < titles.length; i++) {
            DateItem item = new DateItem();
            item.label = titles[i];
            item.selected = booleans[i];
            items.add(item);
        }
        return items;
    }

    /**
     * Walks the rows in order, so the output is ascending: rows 0 and 6 ticked give "1,7". With
     * nothing ticked the result is an empty string, which CameraAlarmCustomizeActivity treats as a
     * one-time period.
     */
    private void saveDates() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dateItems.size(); i++) {
            DateItem item = dateItems.get(i);
            if (item.selected) {
                sb.append(String.valueOf(i + 1));
                sb.append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        Intent intent = new Intent();
        intent.putExtra("CustomizeAlertDateIndex", sb.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        saveDates();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_date_choose);
        setTitle(R.string.system_repeat);

        dateItems = buildDateItems();
        dateAdapter = new DateAdapter();

        ListView listView = findViewById(R.id.dateChooseListView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(dateAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DateItem item = dateItems.get(position);
        // Only the in-memory flag changes; nothing is returned until saveDates runs.
        item.selected = !item.selected;
        dateAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigationIconClick(View view) {
        saveDates();
    }

    private final class DateViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    private final class DateItem {
        String label;
        boolean selected;
    }

    private final class DateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dateItems.size();
        }

        @Override
        public Object getItem(int position) {
            return dateItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DateViewHolder holder;
            DateItem item = dateItems.get(position);
            if (convertView == null) {
                holder = new DateViewHolder();
                convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_alarm_date_choose, null);
                holder.textView = (TextView) convertView.findViewById(R.id.itemDateChooseText);
                holder.imageView = (ImageView) convertView.findViewById(R.id.itemDateChooseImage);
                convertView.setTag(holder);
            } else {
                holder = (DateViewHolder) convertView.getTag();
            }
            holder.textView.setText(item.label);
            // The tick is shown through the image's selected state.
            holder.imageView.setSelected(item.selected);
            return convertView;
        }
    }
}
