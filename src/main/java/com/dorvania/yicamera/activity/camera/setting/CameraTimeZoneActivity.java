/*
 * Shows a list of time zones and hands the one the user taps back to the calling screen. onCreate
 * loads three string arrays (ids, UTC offsets and names) and attaches TimeZoneAdapter, which draws
 * each row's name and offset by position. onItemClick reads that same position from all three
 * arrays, puts the values in the result intent and finishes. The code relies on the three arrays
 * lining up by index, and the row count comes from the names array alone.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class CameraTimeZoneActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener {
    private String[] timeZoneIds = null;
    private String[] timeZoneOffsets = null;
    private String[] timeZoneNames = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_time_zone);
        setTitle(R.string.timezone_choose);
        // The arrays are loaded before the adapter is set below, because the adapter's getCount
        // reads timeZoneNames as soon as the list asks for rows.
        timeZoneIds = getResources().getStringArray(R.array.timezone_id);
        timeZoneOffsets = getResources().getStringArray(R.array.timezone_utc_offset);
        timeZoneNames = getResources().getStringArray(R.array.timezone_name);

        ListView listView = findViewById(R.id.timeZoneListView);
        listView.setAdapter(new TimeZoneAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The list position indexes every array, so each array must be at least as long as
        // timeZoneNames or a tap on a late row throws.
        intent.putExtra("TimeZoneID", timeZoneIds[position]);
        intent.putExtra("TimeZoneOffset", timeZoneOffsets[position]);
        intent.putExtra("TimeZoneName", timeZoneNames[position]);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Rows are drawn straight from the activity's arrays, and the position doubles as the item id.
     */
    public final class TimeZoneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return timeZoneNames.length;
        }

        @Override
        public Object getItem(int position) {
            return timeZoneNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_time_zone, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.itemTimeZoneName);
                holder.utcView = (TextView) convertView.findViewById(R.id.itemTimeZoneUTC);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(timeZoneNames[position]);
            holder.utcView.setText(timeZoneOffsets[position]);
            return convertView;
        }
    }

    /**
     * Caches the two text views of one row so a recycled row can be rebound without looking them
     * up again.
     */
    public final class ViewHolder {
        public TextView nameView;
        public TextView utcView;
    }
}
