/*
 * Lists the people-count records held in the static sorted map
 * CloudPeopleStatisticsActivity.peopleCountData, newest first, each row showing a count and its
 * 12-hour formatted time. If the map is null or empty, only the no-data layout is shown. Otherwise
 * onCreate copies the map once into a list of pairs, sorts it by descending time and hands it to
 * the adapter, which reads only that list.
 */
package com.dorvania.yicamera.activity.cloud;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.syvolin.base.ui.SimpleBarRootActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

public class CloudPeopleStatisticsShowDataActivity extends SimpleBarRootActivity {
    private List<Pair<Long, Integer>> dataList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_people_statistics_show_data);
        setTitle(R.string.cloud_showAllData);
        ListView lvTimeClips = findViewById(R.id.lvCloudPeopleStatisticsData);
        // The data comes from a static field on another activity, so it must already be filled
        // when this screen opens; nothing here loads it.
        if(CloudPeopleStatisticsActivity.peopleCountData == null
                || CloudPeopleStatisticsActivity.peopleCountData.isEmpty()) {
            lvTimeClips.setVisibility(View.GONE);
            findView(R.id.lvCloudPeopleStatisticsLayout).setVisibility(View.GONE);
            findView(R.id.rlNoHumanTrafficData).setVisibility(View.VISIBLE);
        } else {
            dataList = new ArrayList<>();
            SortedMap<Long, Integer> peopleCountData = CloudPeopleStatisticsActivity.peopleCountData;
            Set<Long> timeSet = peopleCountData.keySet();
            // A SortedMap iterates its keys in ascending order, so the copied list starts oldest
            // first until the sort below reverses it.
            for(Long time : timeSet) {
                dataList.add(new Pair<>(time, peopleCountData.get(time)));
            }
            Collections.sort(dataList, new DescendingTimeComparator());
            lvTimeClips.setAdapter(new CloudPeopleStatisticsDataAdapter());
        }
    }

    /**
     * A raw Comparator whose entries are cast to Pair<Long, Integer>. Comparing the second entry's
     * time to the first gives descending order: times 100 and 200 sort as 200, then 100.
     */
    private class DescendingTimeComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            Pair<Long, Integer> first = (Pair<Long, Integer>)o1;
            Pair<Long, Integer> second = (Pair<Long, Integer>)o2;
            return second.first.compareTo(first.first);
        }
    }

    public final class ViewHolder {
        public TextView dataText;
        public TextView timeText;
    }

    public final class CloudPeopleStatisticsDataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // dataList is set only when data exists, and this adapter is only attached in that
            // case, so it never sees a null list.
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its two text views are cached in a ViewHolder tag only
            // when no recycled view is given; recycled rows reuse the cached views.
            if(convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getApplication());
                convertView = inflater.inflate(R.layout.item_cloud_people_statistics_data, null);
                holder.dataText = (TextView) convertView.findViewById(R.id.itemCloudPeopleStatisticsData);
                holder.timeText = (TextView) convertView.findViewById(R.id.itemCloudPeopleStatisticsTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.dataText.setText(dataList.get(position).second + "");
            // The key is a Long time passed to DateTimeUtil.formatDateTime12h; the count above is
            // shown as its plain decimal string.
            holder.timeText.setText(DateTimeUtil.formatDateTime12h(dataList.get(position).first) + "");
            return convertView;
        }
    }
}
