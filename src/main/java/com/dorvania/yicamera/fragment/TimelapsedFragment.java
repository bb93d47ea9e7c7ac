/*
 * Lists time-lapse videos on the album screen, paging them in from TimelapsedManager 20 at a time.
 * It downloads a chosen video from its HLS play URL to a local file through Hls2Mp4. Each
 * TimelapsedPhotography holds its own download state: 0 idle, 1 running, 2 done, 3 cancelled or
 * failed. It also holds progress and a size, and updatePhotographyInList writes these to
 * TimelapsedDbManager and redraws the row. The downloader, its listener, the target path and the
 * item being fetched are static, so all instances share them. In edit mode, tapping toggles items
 * into allItems through their pinned flag, for deletion or for marking as read.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.dorvania.yicamera.R;
import com.syvolin.devicefunction.timelapse.iot.TimelapsedSampleDialog;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.message.TimelapsedAlertVideoPlayActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.HeaderRecyclerAdapter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.TimelapsedManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.db.TimelapsedDbManager;
import com.dorvania.yicamera.j.ProgressCallback;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.view.DividerDecoration;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Result;
import com.syvolin.log.AntsLog;
import com.syvolin.media.Hls2Mp4;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimelapsedFragment extends BaseMessageFragment<TimelapsedPhotography> {
    /**
     * Target file of the running download. onComplete copies it into the item's videoLocalPath.
     */
    private static String downloadPath;
    /**
     * The item being downloaded. Every listener callback updates this object, and its row is found
     * again with indexOf.
     */
    private static TimelapsedPhotography currentPhotography;
    /**
     * Single shared downloader. onItemClicked refuses to start a second download while it is
     * running.
     */
    private static Hls2Mp4 downloader = new Hls2Mp4();
    /**
     * Replaced in each onCreate and cleared in onDestroy. onResume reattaches it when a download
     * is still running.
     */
    private static Hls2Mp4.InfoListener downloadListener;
    /**
     * Subscription to Result events from EventBus. It is disposed in onDestroy.
     */
    private Disposable subscription;
    /**
     * Follows the flag passed to setLoadingState. When true, a tap selects the item instead of
     * playing or downloading it.
     */
    private boolean editMode;
    /**
     * The item last opened in the player. A Result event removes it from both lists.
     */
    private TimelapsedPhotography clickedPhotography;
    /**
     * Set in onCreate, so the first appendItems after creation resets unfinished downloads once.
     */
    private boolean needsStatusReset; // 是否需要修改状态
    private boolean useOverseasRegion = false;

    /**
     * Evaluated only in onCreate. When true, resetDevices lists low-power devices instead of
     * timelapse-capable cameras.
     */
    private void updateRegionFlag() {
        useOverseasRegion = UserManager.getInstance().getUserInfo().hasSmartService() && RegionFlags.isLegacy;
    }

    /**
     * Fills the shared static fields first, so the listener callbacks can find the target path and
     * the item. The item is then marked as downloading (state 1), saved and redrawn, and the
     * conversion into its local file path starts.
     */
    private void downloadPhotography(TimelapsedPhotography photography, int position) {
        AntsLog.d("TimelapsedFragment", " download: " + photography);
        showToast(getString(R.string.timelapse_hin_downloadStart));

        downloadPath = photography.getLocalFilePath(getActivity());
        currentPhotography = photography;
        photography.downloadState = 1;
        updatePhotographyInList(photography, position);
        downloader.start(photography.videoPlayUrl, downloadPath, "timelapsed");
        downloader.setInfoListener(downloadListener);
    }

    /**
     * The item goes to the player as the alertInfo extra and is remembered in clickedPhotography.
     * If the activity fails to start, the exception is only printed.
     */
    private void openVideoPlayer(TimelapsedPhotography photography) {
        Intent intent = new Intent(getActivity(), TimelapsedAlertVideoPlayActivity.class);
        intent.putExtra("alertInfo", photography);
        clickedPhotography = photography;
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at most once per onCreate. Every item not at state 2 (for example one left at 1 by an
     * interrupted download) returns to 0 with zero progress. The whole list is then saved.
     */
    private void resetDownloadStates() {
        if (needsStatusReset) {
            for (int i = 0; i < items.size(); i++) {
                TimelapsedPhotography timelapse = items.get(i);
                // 对所有未下载完的视频强行修改下载状态
                if (timelapse.downloadState != 2) {
                    timelapse.downloadState = 0;
                    timelapse.downloadProgress = 0;
                }
            }
            TimelapsedDbManager.getInstance().insertAll(items);
            needsStatusReset = false;
        }
    }

    /**
     * Posts to the UI thread so it can be called from download callbacks. Nothing is shown once
     * the fragment has no activity.
     */
    private void showToast(final String text) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getHelper().showMessageText(text);
                }
            });
        }
    }

    /**
     * If the item still exists in the database, its state is copied into the list entry with the
     * same id and the passed object is saved. If the item has been deleted from the database, any
     * running download is cancelled and the whole list is redrawn.
     */
    private void updatePhotographyInList(TimelapsedPhotography photography, final int position) {
        Log.i("TimelapsedFragment", "updateTimelapsedInViewAndDb: " + photography.toString());
        if (TimelapsedDbManager.getInstance().exists(photography.devUid, photography.photoId)) {
            TimelapsedPhotography matchedPhoto = null;
            if (items != null) {
                for (TimelapsedPhotography readedPhoto : items) {
                    if (readedPhoto.isSameId(photography)) {
                        readedPhoto.copyStateFrom(photography);
                        matchedPhoto = readedPhoto;
                        break;
                    }
                }
            }
            TimelapsedDbManager.getInstance().insert(photography);

            final TimelapsedPhotography readedPhoto = matchedPhoto;
            // 只有列表页显示的时候才更新
            if (matchedPhoto != null && getActivity() != null && getUserVisibleHint() && isResumed()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // position is an index into items, and +1 skips the header row. For
                        // example, items index 3 is adapter row 4.
                        messageAdapter.notifyItemChanged(position + 1);
                    }
                });

                // A download that has just finished opens the player at once, but only outside
                // edit mode and while the list is visible.
                if (readedPhoto.downloadState == 2 && !editMode && isVisible()) {
                    openVideoPlayer(readedPhoto);
                }
            }
        } else {
            // Removing the listener after cancelling stops further callbacks for the deleted item.
            if (downloader != null && downloader.isRunning()) {
                downloader.cancel();
                downloader.removeInfoListener();
            }
            refreshUi();
        }
    }

    @Override
    protected void refreshUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onUnderstandFeatureClick() {
        if (getActivity() != null) {
            TimelapsedSampleDialog.newInstance().show(getFragmentManager());
        }
    }

    @Override
    protected void loadData(boolean navigated) {
        AntsLog.d("TimelapsedFragment", "getFooterRefresh pageNum :" + pageNum + ", isPullFooterRefreshSuccess : " + footerRefreshEnabled);
        if (!footerRefreshEnabled) return;

        footerRefreshEnabled = false;

        TimelapsedManager.getInstance().loadFooter(navigated, selectedDeviceId, startTime, endTime, pageNum * 20, (pageNum + 1) * 20, new ProgressCallback<List<TimelapsedPhotography>>() {
            @Override
            public void onStart() {
                AntsLog.d("TimelapsedFragment", "getFooterRefresh onUpdate");
                pageNum = 0;
                loadData(false);
            }

            @Override
            public void onSuccess(List<TimelapsedPhotography> result) {
                footerRefreshEnabled = true;
                AntsLog.d("TimelapsedFragment", "getFooterRefresh onSuccess, result:" + result.size());
                pullToRefresh.onFooterRefreshComplete();
                onDataLoaded(result);
                pageNum++;
            }

            @Override
            public void onFailure() {
                footerRefreshEnabled = true;
                AntsLog.d("TimelapsedFragment", "getFooterRefresh onFailure");
                pullToRefresh.onFooterRefreshComplete();
            }
        });
    }

    @Override
    protected void reloadData() {
        AntsLog.d("TimelapsedFragment", "getHeaderRefresh isPullHeaderRefreshSuccess : " + headerRefreshEnabled);
        if (!headerRefreshEnabled) return;
        headerRefreshEnabled = false;
        TimelapsedManager.getInstance().loadHeader(selectedDeviceId, startTime, endTime, 0, 20, new ProgressCallback<List<TimelapsedPhotography>>() {
            @Override
            public void onStart() {
                AntsLog.d("TimelapsedFragment", "getHeaderRefresh onUpdate");
                pageNum = 0;
                loadData(false);
            }

            @Override
            public void onSuccess(List<TimelapsedPhotography> result) {
                AntsLog.d("TimelapsedFragment", " result: " + result.size());
                headerRefreshEnabled = true;
                pullToRefresh.onHeaderRefreshComplete();
                onDataLoaded(result);
                pageNum = 1;
            }

            @Override
            public void onFailure() {
                headerRefreshEnabled = true;
                AntsLog.d("TimelapsedFragment", "getHeaderRefresh onFailure");
                pullToRefresh.onHeaderRefreshComplete();
                updateEmptyView();
            }
        });
    }

    @Override
    public void setLoadingState(boolean loading) {
        super.setLoadingState(loading);
        editMode = loading;
        if (!loading) {
            if (getActivity() instanceof AlbumActivity) {
                ((AlbumActivity) getActivity()).setEditVisible(!items.isEmpty());
            }
        }
    }

    @Override
    protected void setLoadingIndicator(boolean isLoading) {
        allItems.clear();
        for (TimelapsedPhotography ctl : selectedItems) {
            ctl.pinned = isLoading;
            if (isLoading) {
                allItems.add(ctl);
            }
        }
    }

    @Override
    protected void appendItems(List<TimelapsedPhotography> data) {
        if (data != null) {
            items.addAll(data);
            selectedItems.addAll(data);
        }
        resetDownloadStates();
        messageAdapter.notifyDataSetChanged();
        if (getActivity() instanceof AlbumActivity) {
            ((AlbumActivity) getActivity()).setEditVisible(!items.isEmpty());
        }
    }

    /**
     * Deletes the items in allItems through TimelapsedManager while a loading dialog shows. On
     * success they leave both lists. If nothing remains, pageNum returns to 0 and a page is
     * loaded; otherwise the empty view is updated. The callback is then reset and the album leaves
     * edit state. With nothing selected, only a hint is shown.
     */
    public void deleteSelected() {
        if (allItems.size() > 0) {
            mActivity.showLoading();

            TimelapsedManager.getInstance().deleteTimelapsed(allItems, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    mActivity.dismissLoading();
                    items.removeAll(allItems);
                    selectedItems.removeAll(allItems);
                    if (items.size() == 0) {
                        pageNum = 0;
                        loadData(true);
                    } else {
                        updateEmptyView();
                    }
                    refreshUi();
                    onRefreshNeeded();
                    getHelper().showMessage(R.string.cameraSetting_delete_hint_succeed);
                    ((AlbumActivity) getActivity()).exitEditState();
                }

                @Override
                public void onFailure() {
                    mActivity.dismissLoading();
                    getHelper().showMessage(R.string.cameraSetting_delete_hint_failed);
                }
            });
        } else {
            getHelper().showMessage(R.string.alert_select_noNotice);
        }
    }

    @Override
    protected void onItemClicked(TimelapsedPhotography data, int position) {
        TimelapsedPhotography photography = data;
        if (!editMode) {
            StatisticHelper.reportYiEventSuccess(getActivity(), YiEvent.TimesLapseVideosClick);
            Log.i("TimelapsedFragment", "handleAlertClickMessage: " + photography.toString());
            if (photography.isVideoDownloaded()) {
                openVideoPlayer(photography);
                photography.clicked = true;
                TimelapsedDbManager.getInstance().insert(photography);
            } else if (downloader.isRunning()) {
                getHelper().showMessage(R.string.timelapse_hint_downloading);
            } else {
                photography.clicked = true;
                downloadPhotography(photography, position);
            }
        } else {
            onItemSelected(data);
            ((AlbumActivity) getActivity()).updateSelectionCount(allItems.size(), allItems.size() == items.size());
        }

        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Marks every selected item as clicked and unpinned, then saves them. allItems itself keeps
     * its entries.
     */
    public void markSelectedAsRead() {
        for (TimelapsedPhotography message : allItems) {
            message.clicked = true;
            message.pinned = false;
        }
        refreshUi();
        TimelapsedDbManager.getInstance().insertAll(allItems);
        getHelper().showMessage(R.string.alert_mark_success);
    }

    @Override
    protected void addSelectedItem(TimelapsedPhotography data) {
        data.pinned = !data.pinned;
        if (data.pinned) {
            allItems.add(data);
        } else {
            allItems.remove(data);
        }
    }

    @Override
    protected List<String> getAlertDates() {
        List<String> deviceIds = new ArrayList<String>();
        if (TextUtils.isEmpty(selectedDeviceId)) {
            deviceIds = getDeviceIds();
        } else {
            deviceIds.add(selectedDeviceId);
        }
        return TimelapsedManager.getInstance().getDeviceUids(deviceIds);
    }

    /**
     * Overseas-legacy mode lists low-power devices (TimelapsedManager counts them too). Otherwise a device needs
     * shareStatus 0, isValid and supportsTimelapse.
     */
    @Override
    protected void resetDevices() {
        // Rebuilds the map from did to nickname on each call, so devices that no longer qualify
        // drop out.
        deviceNames.clear();
        for (DeviceInfo deviceInfo : devices) {
            if ((!useOverseasRegion && deviceInfo.shareStatus == 0 && deviceInfo.isCameraDevice() && deviceInfo.isTimelapseSupported())
                    || (useOverseasRegion && deviceInfo.isLowPower)) {
                deviceNames.put(deviceInfo.did, deviceInfo.nickName);
            }
        }
    }

    /**
     * Row 0 is the header, so the list is shifted by one: getItemCount is the list size plus 1,
     * and bindItem reads items at position - 1. initViews passes items as photographies, so both
     * refer to one list.
     */
    private final class TimelapsedAdapter extends HeaderRecyclerAdapter {
        private List<TimelapsedPhotography> photographies;

        public TimelapsedAdapter(Context context, List<TimelapsedPhotography> photographies) {
            super(R.layout.alert_timelapsed_item);
            this.photographies = photographies;
        }

        @Override
        public void bindItem(BaseRecyclerAdapter.SparseViewHolder viewHolder, int position) {
            // position 0 is the header view
            TimelapsedPhotography photography = items.get(position - 1);

            // createTime is in seconds and is scaled to milliseconds for formatting.
            viewHolder.getTextView(R.id.tvTime).setText(DateTimeUtil.formatTime12h(photography.createTime * 1000L));
            viewHolder.getTextView(R.id.tvDeviceName).setText(getDeviceName(photography.devUid));
            // Only finished downloads show a local thumbnail and a size. localTimestamp holds the
            // value from onSize and is shown in units of 1024*1024 with two decimals, so 3145728
            // becomes 3.00M.
            if (photography.downloadState == 2) {
                ImageLoader.displayCenterCrop(getActivity(), photography.videoLocalPath, viewHolder.getImageView(R.id.ivThumbImage), R.drawable.img_camera_pic_def);
                viewHolder.getTextView(R.id.tvVideoSize).setText(String.format(Locale.getDefault(), "%.2fM", photography.localTimestamp / (1024.f * 1024)));
            } else {
                viewHolder.getImageView(R.id.ivThumbImage).setImageResource(R.drawable.img_camera_pic_def);
                viewHolder.getTextView(R.id.tvVideoSize).setText("");
            }
            // Both branches set the state explicitly, because recycled rows keep the state from
            // their previous item.
            if (photography.clicked) {
                viewHolder.getImageView(R.id.ivItemType).setSelected(true);
                viewHolder.getImageView(R.id.ivThumbImage).setSelected(true);
                viewHolder.getTextView(R.id.tvTime).setSelected(true);
                viewHolder.getTextView(R.id.tvDeviceName).setSelected(true);
                viewHolder.getTextView(R.id.tvVideoSize).setSelected(true);
            } else {
                viewHolder.getImageView(R.id.ivItemType).setSelected(false);
                viewHolder.getImageView(R.id.ivThumbImage).setSelected(false);
                viewHolder.getTextView(R.id.tvTime).setSelected(false);
                viewHolder.getTextView(R.id.tvDeviceName).setSelected(false);
                viewHolder.getTextView(R.id.tvVideoSize).setSelected(false);
            }

            // Edit mode swaps the item type area for the selection icon, which is selected when
            // the item is pinned.
            if (editMode) {
                viewHolder.findView(R.id.llItemTypeLayout).setVisibility(View.GONE);
                viewHolder.getImageView(R.id.ivSelect).setVisibility(View.VISIBLE);
                if (photography.pinned) {
                    viewHolder.getImageView(R.id.ivSelect).setSelected(true);
                } else {
                    viewHolder.getImageView(R.id.ivSelect).setSelected(false);
                }
            } else {
                viewHolder.findView(R.id.llItemTypeLayout).setVisibility(View.VISIBLE);
                viewHolder.getImageView(R.id.ivSelect).setVisibility(View.GONE);
            }
            // The progress overlay is visible only while the download is running (state 1).
            if (photography.downloadState == 1) {
                viewHolder.findView(R.id.rlLoading).setVisibility(View.VISIBLE);
                viewHolder.getProgressBar(R.id.progressBarDownload).setProgress(photography.downloadProgress);
            } else {
                viewHolder.findView(R.id.rlLoading).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return photographies.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply row positions.
            return position;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateRegionFlag();
        TimelapsedManager.getInstance().retireOutOfDate(getActivity());
        subscription = EventBus.getInstance().toObservable(Result.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (clickedPhotography != null) {
                        items.remove(clickedPhotography);
                        selectedItems.remove(clickedPhotography);
                    }
                    messageAdapter.notifyDataSetChanged();
                });
        needsStatusReset = true;
        // Each callback works on currentPhotography and finds its row again with indexOf, because
        // the list may have changed since the download began.
        downloadListener = new Hls2Mp4.InfoListener() {
            @Override
            public void onCancelled() {
                AntsLog.d("TimelapsedFragment", " onCancelled: " );
                currentPhotography.downloadState = 3;
                updatePhotographyInList(currentPhotography, items.indexOf(currentPhotography));
            }

            @Override
            public void onComplete() {
                AntsLog.d("TimelapsedFragment","onComplete");
                currentPhotography.videoLocalPath = downloadPath;
                currentPhotography.downloadState = 2;
                updatePhotographyInList(currentPhotography, items.indexOf(currentPhotography));
            }

            @Override
            public void onError(int what) {
                AntsLog.d("TimelapsedFragment", " onError   " + what);
                // Errors are shown and saved only while the list is visible and resumed.
                if (getUserVisibleHint() && isResumed()) {
                    showToast(getString(R.string.timelapse_hint_downloadFailed));
                    currentPhotography.downloadState = 3;
                    updatePhotographyInList(currentPhotography, items.indexOf(currentPhotography));
                }
            }

            @Override
            public void onInfo(int what) {
                AntsLog.d("TimelapsedFragment", " onInfo  " + what);
            }

            @Override
            public void onProgress(int progress) {
                AntsLog.d("TimelapsedFragment", " onProgress  progress: " + progress);
                currentPhotography.downloadProgress = progress;
                updatePhotographyInList(currentPhotography, items.indexOf(currentPhotography));
            }

            @Override
            public void onSize(int videoSize) {
                // The size is stored in localTimestamp, and bindItem shows it in megabytes.
                currentPhotography.localTimestamp = videoSize;
            }

            @Override
            public void onStart() {
                AntsLog.d("TimelapsedFragment","onStart");
            }
        };
    }

        @Override
        public void onDestroy () {
            super.onDestroy();

            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            downloadListener = null;
        }

        @Override
        public void onHiddenChanged (boolean hidden){
            super.onHiddenChanged(hidden);
            if (!hidden) {
                ((AlbumActivity) getActivity()).setEditVisible(!items.isEmpty());
            }
        }

        @Override
        public void onPause () {
            super.onPause();
            downloader.removeInfoListener();
        }

        @Override
        public void onResume () {
            super.onResume();
            if (downloader.isRunning()) {
                downloader.setInfoListener(downloadListener);
            }
        }

        @Override
        protected void onRefreshNeeded () {
            if (callback != null) {
                callback.onReset();
            }
        }

        @Override
        protected void onShowEmptyView () {

            boolean isOutOfRange = (DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "235959") - endTime >= DateUtils.WEEK_IN_MILLIS);
            if (isOutOfRange) {
                noMessageText.setText(String.format(getString(R.string.alert_hint_noSavedMessage), 7));
            } else {
                noMessageText.setText(R.string.alert_hint_timelapsedNothing);
            }
            understandFeatureText.setText(R.string.timelapse_know_more);
            understandFeatureText.setVisibility(View.VISIBLE);
        }

        @Override
        public void resetFilters () {
            typeIds.clear();
            super.resetFilters();
        }

        @Override
        protected void initViews(View contentView) {
            super.initViews(contentView);
            contentView.findViewById(R.id.cameraDynamicLayout).setVisibility(View.GONE);
            messageAdapter = new TimelapsedAdapter(getActivity(), items);
            messageAdapter.setHeaderView(emptyContainer);
            messageAdapter.setOnItemClickListener(this);
            messageAdapter.setOnItemLongClickListener(this);
            alertList.addItemDecoration(new DividerDecoration(getResources().getColor(R.color.color_E5E5E5)));
            alertList.setAdapter(messageAdapter);
            resetFilters();
        }
    }
