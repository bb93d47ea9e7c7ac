/*
 * Shows locally stored videos in a grid under sticky date headers, with a select mode driven by
 * the hosting album activity for selection, select-all, sharing and deletion. One list from
 * AlbumManager.reloadVideos(true) is shared by the adapter, scroll listener, handler and refresh
 * listener. Once the grid holds more items than fit on screen, onScroll asks the handler to append
 * a footer entry dated 0; its cell is hidden but its header shows the video count. After a
 * deletion leaves everything visible, the handler removes it again. Deleting erases files and
 * passes their indices to AlbumManager, and a VideoHolder event on EventBus takes the same path.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.album.VideoPlayActivity;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUriUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.EventBus;
import com.syvolin.base.StickyHeaderAdapter;
import com.syvolin.base.model.VideoHolder;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.view.AlertPullToRefresh;
import com.syvolin.base.view.StickyGridHeadersGridView;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseUiFragment implements OnScrollListener {
    private StickyGridHeadersGridView gridView;
    private View emptyView;
    private List<VideoInfo> videos;
    private VideoAdapter adapter;
    /**
     * True while the album activity has the grid in select mode; taps then toggle checks instead
     * of opening the player, and onResume skips reloading so the checks survive.
     */
    private boolean selectMode;
    /**
     * Set by deleteSelected and cleared when the handler drops the footer, so onScroll removes the
     * footer only after a deletion.
     */
    private boolean isLoading;
    /**
     * Set as soon as onScroll decides a footer is needed, before the handler appends it, so
     * repeated scroll callbacks post 1001 only once.
     */
    private boolean hasFooterItem;
    /**
     * Number of checked real videos, kept up to date by taps, selectAll and deleteSelected.
     */
    private int selectedCount;

    /**
     * Message 1001 appends the footer and 1002 removes it, both posted from onScroll; the adapter
     * is refreshed after either one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case 1001:
                    // an item with time 0 acts as the footer showing the video count
                    if (videos != null) {
                        int totalCount = videos.size();
                        // Appends only to a non-empty list whose last entry is not already the
                        // footer, so a repeated 1001 adds nothing.
                        if (totalCount > 0 && videos.get(totalCount - 1).date != 0L) {
                            VideoInfo info = new VideoInfo();
                            info.date = 0;
                            videos.add(info);
                            gridView.setShowItemCount(hasFooterItem);
                        }
                    }
                    break;
                case 1002:
                    // Removes the last entry only if it is the footer, and only then clears
                    // isLoading and hasFooterItem; the grid's count display is updated in every
                    // case.
                    VideoInfo info = videos.isEmpty() ? null : videos.get(videos.size() - 1);
                    if (info != null && info.date == 0) {
                        videos.remove(info);
                        isLoading = false;
                        hasFooterItem = false;
                    }
                    gridView.setShowItemCount(hasFooterItem);
                    break;
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subscription lives from view creation until onDestroy; re-creating the view replaces
        // it, because subscribeRefreshEvents disposes any earlier one first.
        subscribeRefreshEvents();
        View rootView = inflater.inflate(R.layout.fragment_video, null);
        gridView = rootView.findViewById(R.id.videoGridView);
        emptyView = rootView.findViewById(R.id.videoEmptyLayout);
        refreshLayout = rootView.findViewById(com.dorvania.yicamera.yilife.R.id.recyclerRefresh);
        gridView.setOnScrollListener(this);
        gridView.setOnItemClickListener(new ItemClickListener());

        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setPermitToRefreshNoChildView(true);

        refreshLayout.setOnHeaderRefreshListener(new HeaderRefreshListener());
        refreshLayout.setonHeaderUpdateTextListener(new HeaderTextListener());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeRefreshEvents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the tab is shown again, the activity's edit button is offered only if the list
        // has entries.
        if (!hidden) {
            ((AlbumActivity) getActivity()).setEditVisible(!videos.isEmpty());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AntsLog.d("VideoFragment", "VideoFragment onResume");
        // In select mode the list is left alone, so checks made before leaving the screen are
        // kept.
        if (!selectMode) {
            loadVideos();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fewer visible than total items (e.g. 12 of 20) means the content overflows the grid and
        // a footer is wanted; after a deletion lets everything fit, the footer is removed.
        if (visibleItemCount < totalItemCount) {
            if (!hasFooterItem) {
                hasFooterItem = true;
                handler.sendEmptyMessage(1001);
            }
        } else if (isLoading && hasFooterItem) {
            handler.sendEmptyMessage(1002);
        }
    }

    public void resetSelectedCount() {
        selectedCount = 0;
    }

    public void deleteSelected() {
        isLoading = true;
        VideoInfo info;
        StringBuffer ids = new StringBuffer();
        // Walking from the end lets videos.remove(i) run without shifting entries not yet visited.
        for (int i = videos.size() - 1; i >= 0; i--) {
            info = videos.get(i);
            if (info.checked) {
                // Only real videos (date above 0) touch the disk and the count; a checked footer
                // is simply dropped from the list.
                if (info.date > 0) {
                    selectedCount--;
                    File file = new File(info.path);
                    file.delete();
                    ids.append(info.index);
                    ids.append(",");
                    AntsLog.d("VideoFragment", "deletePhoto pos : " + i + ", info.filePath :" + info.path);
                }
                videos.remove(i);
            }
        }
        // The trailing comma is cut, so indices 7 and 3, collected back to front, become "7,3"; if
        // no real video was deleted, AlbumManager is not called.
        if (ids.length() > 0) {
            ids.deleteCharAt(ids.length() - 1);
            AlbumManager.getInstance().deleteVideos(ids.toString(), false);
        }
        ((AlbumActivity) getActivity()).setEditVisible(!videos.isEmpty());
        // Emptying the list also clears the footer state, so onScroll can add a footer again after
        // a reload.
        if (videos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            hasFooterItem = false;
            gridView.setShowItemCount(hasFooterItem);
        }
        adapter.notifyDataSetChanged();
    }

    private void subscribeRefreshEvents() {
        unsubscribeRefreshEvents();
        // Each VideoHolder event arrives on the main thread, checks the entries whose index
        // matches its video, and runs deleteSelected, which also deletes any entries already
        // checked in select mode.
        refreshDisposable = EventBus.getInstance().toObservable(VideoHolder.class).observeOn(AndroidSchedulers.mainThread()).subscribe(videoHolder -> {
            for (VideoInfo item : videos) {
                if (item.index == videoHolder.videoInfo.index) {
                    item.checked = true;
                }
            }
            deleteSelected();
        });
    }

    private void unsubscribeRefreshEvents() {
        // Disposing an already disposed subscription does nothing in RxJava, so the field is left
        // set.
        if (refreshDisposable != null) {
            refreshDisposable.dispose();
        }
    }

    public ArrayList<Uri> getSelectedShareUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (VideoInfo info : videos) {
            // The date check keeps the footer out of the shared URIs.
            if (info.checked && info.date > 0) {
                uris.add(FileUriUtil.getFileUri(getActivity(), new File(info.path)));
                AntsLog.d("VideoFragment", "getShareUris info.filePath :" + info.path);
            }
        }
        return uris;
    }

    public void loadVideos() {
        // Both footer flags are reset because the new list replaces the one they described;
        // onScroll decides again whether a footer is needed.
        isLoading = false;
        hasFooterItem = false;
        videos = AlbumManager.getInstance().reloadVideos(true);
        if (videos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        gridView.setShowItemCount(hasFooterItem);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            // The adapter is built once and reads the videos field on every call, so later reloads
            // only need notifyDataSetChanged.
            adapter = new VideoAdapter(getActivity());
            gridView.setAdapter(adapter);
        }
        ((AlbumActivity) getActivity()).setEditVisible(!videos.isEmpty());
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Leaving select mode clears every check, the footer's included.
        if (!selectMode) {
            for (VideoInfo item : videos) {
                item.checked = false;
            }
            adapter.notifyDataSetChanged();
            ((AlbumActivity) getActivity()).setEditVisible(!videos.isEmpty());
        }
    }

    public void selectAll(boolean selectAll) {
        for (VideoInfo info : videos) {
            info.checked = selectAll;
        }
        if (selectAll) {
            // The footer is checked too but is left out of the count, so 10 entries with a footer
            // give 9.
            selectedCount = videos.size();
            if (hasFooterItem) {
                selectedCount--;
            }
        } else {
            selectedCount = 0;
        }
        adapter.notifyDataSetChanged();
        AntsLog.d("VideoFragment", "photoAllChoose size :" + selectedCount);
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < 0) {
                return;
            }
            VideoInfo info = videos.get(position);
            if (selectMode) {
                info.checked = !info.checked;
                if (info.checked) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                // With a footer present, its check mirrors whether every real video is selected:
                // with 5 videos plus the footer, index is 5 and the footer is checked once
                // selectedCount reaches 5.
                if (hasFooterItem) {
                    int index = videos.size() - 1;
                    VideoInfo pageInfo = videos.get(index);
                    if (selectedCount == index) {
                        pageInfo.checked = true;
                    } else {
                        pageInfo.checked = false;
                    }
                }
                ((AlbumActivity) getActivity()).updateSelectionCount(selectedCount, selectedCount == AlbumManager.getInstance().videoCount);
                adapter.notifyDataSetChanged();
            } else {
                // Outside select mode, a tap opens the player for that video with request code 1.
                VideoPlayActivity.startForResult(getActivity(), info, 1);
            }
        }
    }

    /**
     * Takes whole seconds (getView divides milliseconds by 1000) and pads each part to two digits:
     * 125 gives "02:05" and 3725 gives "01:02:05", with hours shown only from 3600 up.
     */
    private String formatDuration(long seconds) {
        long minute = seconds / 60;
        long hour = minute / 60;
        seconds = seconds % 60;
        minute = minute % 60;
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, seconds) : String.format("%02d:%02d", minute, seconds);
    }

    /**
     * Pull-to-refresh wrapper around the grid, looked up in onCreateView.
     */
    private AlertPullToRefresh refreshLayout;
    /**
     * Subscription to VideoHolder events, replaced in subscribeRefreshEvents and disposed in
     * onDestroy.
     */
    private Disposable refreshDisposable;

    private class HeaderRefreshListener implements AlertPullToRefresh.HeaderRefreshListener {

        @Override
        public void onHeaderRefresh(final AlertPullToRefresh view) {
            AntsLog.d("VideoFragment", "onHeaderRefresh ... ");
            // The reload runs 100 ms after the pull.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Records whether the old list ended with the footer: date stays -1 for a
                    // missing or empty list and becomes 0 only when the last entry is the footer.
                    VideoInfo lastVideoInfo = new VideoInfo();
                    lastVideoInfo.date = -1;
                    if (videos != null && videos.size() > 0) {
                        lastVideoInfo.date = videos.get(videos.size() - 1).date;
                    }
                    videos = AlbumManager.getInstance().reloadVideos(true);
                    // Checks from before the refresh no longer count, so the count is zeroed and,
                    // in select mode, reported to the activity at once.
                    selectedCount = 0;
                    if (selectMode) {
                        ((AlbumActivity) getActivity()).updateSelectionCount(selectedCount, selectedCount == AlbumManager.getInstance().videoCount);
                    }
                    if (null == videos || videos.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        // If the old list ended with the footer, a new entry is appended after the
                        // reloaded videos; hasFooterItem is not touched here.
                        if (lastVideoInfo.date == 0) {
                            VideoInfo info = new VideoInfo();
                            videos.add(info);
                        }
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    refreshLayout.onHeaderRefreshComplete();
                }
            }, 100);
        }
    }

    private class HeaderTextListener implements AlertPullToRefresh.OnHeaderUpdateTextListener {

        @Override
        public void onHeaderTextUpdate() {
            // Every header text update sets the same string resource.
            refreshLayout.setmHeaderTextId(R.string.alert_hint_refreshDown02);
        }
    }

    private final class HeaderViewHolder {
        public TextView titleText;
    }

    private final class VideoViewHolder {
        public ImageView thumbnail;
        public TextView durationText;
        public LinearLayout selectLayout;
        public TextView typeText;
    }

    private final class VideoAdapter extends BaseAdapter implements StickyHeaderAdapter {
        private Context context;

        public VideoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoViewHolder holder;
            VideoInfo videoInfo = videos.get(position);
            // Cells are recycled: a holder is built only for a new cell, which also gets a fixed
            // 100 dp height.
            if (convertView == null) {
                holder = new VideoViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_video, parent, false);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.durationText = (TextView) convertView.findViewById(R.id.duration);
                holder.selectLayout = (LinearLayout) convertView.findViewById(R.id.select);
                holder.typeText = (TextView) convertView.findViewById(R.id.tvVideoType);
                ViewGroup.LayoutParams param = convertView.getLayoutParams();
                param.height = ScreenUtils.dpToPx(100.0F);
                convertView.setLayoutParams(param);
                convertView.setTag(holder);
            } else {
                holder = (VideoViewHolder) convertView.getTag();
            }

            // A recycled cell keeps the last item's values, so every property is set on each bind,
            // and VISIBLE is restored in case the cell last showed the footer.
            if (videoInfo.date > 0) {
                if (videoInfo.checked) {
                    holder.selectLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.selectLayout.setVisibility(View.GONE);
                }
                // Only the "timelapsed" genre gets a label; other genres get empty text, which
                // clears any label a recycled cell still holds.
                String strTypeText = "";
                if ("timelapsed".equals(videoInfo.genre)) {
                    strTypeText = getString(R.string.timelapse_title01);
                }
                holder.typeText.setText(strTypeText);
                holder.durationText.setText(formatDuration(videoInfo.duration / 1000));
                convertView.setVisibility(View.VISIBLE);
                String thumbPath = videoInfo.thumbPath;
                // With no thumbnail path, the video file itself is passed to the image loader.
                if (TextUtils.isEmpty(thumbPath)) {
                    thumbPath = videoInfo.path;
                }
                ImageLoader.displayCenterCrop(getActivity(), thumbPath, holder.thumbnail, R.drawable.img_camera_pic_def);
            } else {
                // The footer entry (date 0 or less) gets no visible cell; its header shows the
                // count instead.
                convertView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Header ids are dates, so neighbouring videos with the same date share one header,
            // and the footer, dated 0, gets its own.
            return videos.get(position).date;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            final VideoInfo videoInfo = videos.get(position);
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.album_title, parent, false);
                holder.titleText = (TextView) convertView.findViewById(com.dorvania.yicamera.yilife.R.id.albumTitle);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            String text;
            // The text comes from DateTimeUtil's relative form or, if that is empty, from a slice
            // of the time string (characters 5 to 10 outside Europe, 0 to 5 within it), so time
            // must be at least that long or substring throws.
            if (videoInfo.date > 0) {
                text = DateTimeUtil.formatRelativeDateTime(getString(R.string.album_today), getString(R.string.album_yesterday), videoInfo.time);
                if (TextUtils.isEmpty(text)) {
                    if (!RegionFlags.isEurope) {
                        text = videoInfo.time.substring(5, 10);
                    } else {
                        text = videoInfo.time.substring(0, 5);
                    }
                }
                holder.titleText.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // The footer's header counts every entry except itself and is centred; gravity is
                // set in both branches because header views are recycled.
                text = String.format(getString(R.string.album_video_count), videos.size() - 1);
                holder.titleText.setGravity(Gravity.CENTER);
            }
            holder.titleText.setText(text);
            return convertView;
        }
    }

}
