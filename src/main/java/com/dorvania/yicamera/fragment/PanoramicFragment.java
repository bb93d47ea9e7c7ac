/*
 * Lists panorama alerts (type id 101) in a RecyclerView and builds each row's panorama image on
 * demand. PanoramaTask is given the alert's two image URLs and a local path, and the row shows
 * that local file once it exists. The code sets pushStatus to 1 before URLs are refetched, 2
 * before a build, 3 when the file exists and 4 on failure, and that status together with the file
 * check decides what a tap does. Edit mode, switched by setLoadingState, turns taps into selection
 * toggles and reports counts to the host, which must be an AlbumActivity because it is cast.
 * pendingInfo ties a tap to a later build, so the viewer opens when the image arrives, and
 * onResume drops that alert after a delete flagged in preferences.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.message.PanoramaGuideActivity;
import com.dorvania.yicamera.activity.message.PanoramicCaptureViewerActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.HeaderRecyclerAdapter;
import com.dorvania.yicamera.alert.AlertRepository2;
import com.dorvania.yicamera.alertsupport.PanoramaTask;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.db.AlertDbManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

public class PanoramicFragment extends BaseMessageFragment2 {
    /**
     * True until the first resetFilters call, so the transmission-rate hint appears once per
     * fragment instance.
     */
    private boolean showPrompt = true;
    // hides the transmission-rate hint after its delay
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by resetFilters with a 10000 ms delay. The hint is shown inside
                // noNetworkView, so the whole bar is hidden.
                case 10000: {
                    noNetworkView.setVisibility(View.GONE);
                }
                break;
            }
        }
    };
    /**
     * Mirrors the last setLoadingState value; onItemClicked and the adapter read it to choose the
     * selection behaviour and the row layout.
     */
    private boolean editMode;
    private TextView netText;
    /**
     * Decoded in initViews and handed to every PanoramaTask.
     */
    private Bitmap watermark;

    /**
     * The last alert tapped outside edit mode. A finished build for this same alert opens the
     * viewer, and onResume removes it from the list after a delete.
     */
    private AlertInfo pendingInfo;

    /**
     * Starts a PanoramaTask for one alert. On success the row is updated only if targetView is
     * still tagged with this localPath, because RecyclerView may have rebound the view to another
     * alert in the meantime. Otherwise a full adapter refresh lets bindItem redraw the right row.
     */
    private void processPanoramaImage(AlertInfo alertInfo, String localPath, ImageView targetView, TextView promptView) {
        new PanoramaTask(watermark).execute(new PanoramaTask.PanoramaParams(alertInfo.imageUrl, alertInfo.secondaryImageUrl, localPath, new PanoramaTask.PanoramaCallback() {
            @Override
            public void onSuccess() {
                // Skips all UI work once the fragment has no activity.
                if (getActivity() == null) {
                    return;
                }
                String tag = (String) targetView.getTag(R.id.glide_image_uri);
                if (!TextUtils.isEmpty(tag) && tag.equals(localPath)) {
                    alertInfo.pushStatus = 3;
                    promptView.setVisibility(View.GONE);
                    StatisticHelper.reportPanoramaMessageResult(getActivity(), true);
                    // The image is sized to the screen width, with a height of width*5/28; on a
                    // 1080 px wide screen that is 1080*5/28 = 192 px after integer division.
                    ImageLoader.displaySized(getActivity(), localPath, targetView, R.drawable.img_panorama_pic, new int[]{ScreenUtils.screenWidth, ScreenUtils.screenWidth * 5 / 28});
                    // Identity check, so only the alert tapped while waiting opens the viewer.
                    if (pendingInfo == alertInfo) {
                        openPanoramicViewer(alertInfo);
                    }
                } else {
                    messageAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() == null) {
                    return;
                }
                StatisticHelper.reportPanoramaMessageResult(getActivity(), false);
                // The failure is stored, so later binds hide the prompt and a tap shows the
                // failed-picture toast instead of the wait toast.
                alertInfo.pushStatus = 4;
                AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                updateCapturePrompt(targetView, promptView, localPath);
            }
        }));
    }

    /**
     * Hides the waiting prompt if the view still shows this alert; otherwise refreshes all rows so
     * the right one is redrawn.
     */
    private void updateCapturePrompt(ImageView targetView, TextView promptView, String localPath) {
        String tag = (String) targetView.getTag(R.id.glide_image_uri);
        if (!TextUtils.isEmpty(tag) && tag.equals(localPath)) {
            promptView.setVisibility(View.GONE);
        } else {
            messageAdapter.notifyDataSetChanged();
        }
    }

    private void openPanoramicViewer(AlertInfo alertInfo) {
        Intent intent = new Intent(getActivity(), PanoramicCaptureViewerActivity.class);
        // AlertInfo is passed whole as an extra, so it must be Parcelable or Serializable.
        intent.putExtra("alertInfo", alertInfo);
        intent.putExtra("nickname", getDeviceName(alertInfo.did));
        startActivity(intent);
        StatisticHelper.reportClickEvent(getActivity(), StatisticHelper.ClickEvent.PANORAMA_MESSAGE_VIEW);
    }

    @Override
    protected void refreshUi() {
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDataLoaded(List<AlertInfo> result) {
        super.onDataLoaded(result);

        messageAdapter.notifyDataSetChanged();

        // Today's midnight in milliseconds. The count is reported only when the filter starts
        // exactly today, not when an older day is being browsed.
        long todayTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "000000");
        if (startTime == todayTime) {
            StatisticHelper.reportPanoramaMessageCount(getActivity(), result.size());
        }
    }

    @Override
    protected void onUnderstandFeatureClick() {
        startActivity(new Intent(getActivity(), PanoramaGuideActivity.class));
        StatisticHelper.reportClickEvent(getActivity(), StatisticHelper.ClickEvent.PANORAMA_CLICK_GUIDE);
    }

    @Override
    protected void loadData(boolean pullToRefresh) {
        super.loadData(pullToRefresh);

        // Sync runs on every load, including calls that the base refuses because a footer request
        // is still open.
        AlertRepository2.Companion.syncAlerts();

        // Always reported as false here; only reloadData reports true.
        boolean toDownload = false;
        StatisticHelper.reportPanoramaPullRefresh(getActivity(), toDownload);
    }

    @Override
    protected void reloadData() {
        long todayTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "000000");
        // The pull refresh is reported only when the filter does not start today.
        if (startTime != todayTime) {
            StatisticHelper.reportPanoramaPullRefresh(getActivity(), true);
        }

        // Sync is started before the base header request, even when the busy guard then refuses
        // that request.
        AlertRepository2.Companion.syncAlerts();

        super.reloadData();
    }

    @Override
    public void setLoadingState(boolean loadingState) {
        super.setLoadingState(loadingState);
        // Leaving edit mode shows the edit action only if any alerts remain.
        editMode = loadingState;
        if (!loadingState) {
            ((AlbumActivity) getActivity()).setEditVisible(!items.isEmpty());
        }
    }

    @Override
    protected void appendItems(List<AlertInfo> result) {
        // Edit-action visibility follows whether this latest batch had any alerts, not the whole
        // list.
        super.appendItems(result);
        ((AlbumActivity) getActivity()).setEditVisible(!result.isEmpty());
    }

    @Override
    protected void onItemClicked(AlertInfo alertInfo, int position) {
        if (!editMode) {
            // While offline, only alerts whose image is already local (status 3) can be opened.
            if (!getHelper().isNetworkAvailable() && alertInfo.pushStatus != 3) {
                getHelper().showMessage(R.string.network_connectNetworkFailed);
                return;
            }

            // The alert is marked read and saved before opening. It is also remembered in
            // pendingInfo, so a build that is still running can open the viewer when it finishes.
            alertInfo.count = 1;
            pendingInfo = alertInfo;
            AlertDbManager.getInstance().updateAlertInfo(alertInfo);
            String localPath = alertInfo.getImagePath(getActivity());
            // The file on disk, not pushStatus, decides whether the viewer opens. Otherwise status
            // 4 selects the failure toast and any other status selects the please-wait toast.
            if (new File(localPath).exists()) {
                openPanoramicViewer(alertInfo);
            } else {
                if (alertInfo.pushStatus != 4) {
                    getHelper().showToast(R.string.alert_hint_panoramic_hint_wait);
                } else {
                    getHelper().showToast(R.string.camera_panorama_hint_panoramicPictureFailed);
                }
            }
        } else {
            // In edit mode a tap toggles the selection and reports the chosen count plus whether
            // every row is chosen. The negated inequality is plain equality, so 3 chosen of 3
            // gives true.
            onItemSelected(alertInfo);

            ((AlbumActivity) getActivity()).updateSelectionCount(allItems.size(), !(allItems.size() != items.size()));
        }
        // Redraws every row so read colours and check marks match the new state.
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void resetDevices() {
        deviceNames.clear();
        for (DeviceInfo device : devices) {
            // Same as the base filter plus a panorama-support check, so only those devices are
            // named.
            if (device.isFavorite && device.isAvailable() && device.isPanoramaSupported()) {
                deviceNames.put(device.did, device.nickName);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending hide message so it cannot run against the view after destruction.
        hideHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference flag is set outside this fragment. The pending alert is removed once, and
        // the flag is cleared so this does not happen again.
        if (PreferenceManager.getInstance().getBoolean("isDeletePanoramic", false) && pendingInfo != null) {
            items.remove(pendingInfo);
            messageAdapter.notifyDataSetChanged();
            pendingInfo = null;
            PreferenceManager.getInstance().putBoolean("isDeletePanoramic", false);
        }
    }

    @Override
    protected void onRefreshNeeded() {
        // Runs from deleteSelected before allItems is trimmed, so the reported size is the number
        // of alerts deleted.
        if (callback != null) {
            callback.onReset();
        }
        StatisticHelper.reportDeletePanoramaMessage(getActivity(), allItems.size());
    }

    @Override
    protected void onShowEmptyView() {
        long todayTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "235959");
        // Compares the end of today with the filter's end time. 7*24*3600*1000 = 604,800,000 ms
        // fits in an int, so a filter ending a week or more back gets the seven-day
        // no-saved-message text.
        if (todayTime - endTime >= 7 * 24 * 3600 * 1000) {
            noMessageText.setText(String.format(getString(R.string.alert_hint_noSavedMessage), 7));
        } else {
            noMessageText.setText(R.string.camera_panorama_hint_panoramaNothing);
        }
        understandFeatureText.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetFilters() {
        AntsLog.d("PanoramicFragment", "initMessage  isShowPrompt" + showPrompt);
        // The type list is forced to panorama id 101 before the base filter reset uses it.
        typeIds.clear();
        typeIds.add(101);
        super.resetFilters();

        if (showPrompt) {
            // Cleared before the hint is shown, so it appears only on the first reset. Any earlier
            // hide message is removed before a new one is queued.
            showPrompt = false;
            noNetworkView.setVisibility(View.VISIBLE);
            netText.setText(R.string.alert_hint_transmissionRate);
            hideHandler.removeMessages(10000);
            hideHandler.sendEmptyMessageDelayed(10000, 10000L);
        }

        // A device id left in preferences preselects the filter entry whose second value matches
        // it. The preference is then emptied, whether or not a match was found, so it applies only
        // once.
        String uid = PreferenceManager.getInstance().getString("ALERT_MESSAGE_DEVICE_DID");
        int position = -1;
        AntsLog.d("PanoramicFragment", " uid: " + uid + " typeList.size: " + filterItems.size());
        if (!TextUtils.isEmpty(uid)) {
            for (int i = 0; i < filterItems.size(); i++) {
                Pair pair = filterItems.get(i);
                AntsLog.d("PanoramicFragment", " typeList: " + (String) pair.second);
                if (uid.equals(pair.second)) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                selectFilterItem(position);
            }
            PreferenceManager.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", "");
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        netText = view.findViewById(R.id.net_text);
        view.findViewById(R.id.cameraDynamicLayout).setVisibility(View.GONE);
        // The adapter is built over the same items list, so changes to items appear after
        // notifyDataSetChanged.
        messageAdapter = new PanoramicAdapter(getActivity(), items);
        messageAdapter.setHeaderView(emptyContainer);
        messageAdapter.setOnItemClickListener(this);
        messageAdapter.setOnItemLongClickListener(this);
        alertList.setAdapter(messageAdapter);
        // Called after the adapter is set and netText is found, since resetFilters writes to
        // netText and may select a filter.
        resetFilters();
        watermark = BitmapFactory.decodeResource(getResources(), R.drawable.yi_water_marker);
    }

    /**
     * Row 0 is the header, set to emptyContainer, so data rows are offset by one: adapter position
     * 1 maps to alertList index 0, and the item count is size + 1.
     */
    private final class PanoramicAdapter extends HeaderRecyclerAdapter {
        private Context context;
        /**
         * Holds the fragment's items list itself, not a copy.
         */
        private List<AlertInfo> alertList;

        public PanoramicAdapter(Context context, List<AlertInfo> strings) {
            super(R.layout.alert_panoramic_item);
            this.context = context;
            this.alertList = strings;
        }

        @Override
        public void bindItem(BaseRecyclerAdapter.SparseViewHolder sparseViewHolder, int position) {
            final AlertInfo alertInfo = alertList.get(position - 1);
            sparseViewHolder.getTextView(R.id.panoramicNicknameText).setText(getDeviceName(alertInfo.did));
            String date = DateTimeUtil.formatTime12h(alertInfo.time);
            sparseViewHolder.getTextView(R.id.panoramicTimeText).setText(date);
            // count 0 is drawn as unread; a tap and markSelectedRead both set count to 1.
            if (alertInfo.count == 0) {
                sparseViewHolder.getTextView(R.id.panoramicNicknameText).setSelected(true);
                sparseViewHolder.getTextView(R.id.panoramicNicknameText).setTextColor(context.getResources().getColor(R.color.alert_time_unread));
            } else {
                sparseViewHolder.getTextView(R.id.panoramicNicknameText).setSelected(false);
                sparseViewHolder.getTextView(R.id.panoramicNicknameText).setTextColor(context.getResources().getColor(R.color.alert_time_read));
            }

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sparseViewHolder.findView(R.id.panoramicItemLayout)
                    .getLayoutParams();
            RelativeLayout.LayoutParams timeLp = (RelativeLayout.LayoutParams) sparseViewHolder.getTextView(R.id.panoramicNicknameText)
                    .getLayoutParams();
            // Edit mode shows the check icon and shifts the row: the item layout moves left by 50
            // dp and the nickname is indented 65 dp. Normal mode uses 0 and 15 dp.
            if (editMode) {
                sparseViewHolder.getImageView(R.id.panoramicImageChoose).setVisibility(View.VISIBLE);
                if (alertInfo.handled) {
                    sparseViewHolder.getImageView(R.id.panoramicImageChoose).setImageResource(R.drawable.message_select_pre);
                } else {
                    sparseViewHolder.getImageView(R.id.panoramicImageChoose).setImageResource(R.drawable.message_select_nor);
                }
                // An alert that cannot be selected always shows the disabled icon, overriding its
                // check state.
                if (!alertInfo.pushEnabled) {
                    sparseViewHolder.getImageView(R.id.panoramicImageChoose).setImageResource(R.drawable.message_select_dis);
                }
                lp.leftMargin = ScreenUtils.dpToPx(-50.0F);
                timeLp.leftMargin = ScreenUtils.dpToPx(65.0F);
            } else {
                sparseViewHolder.getImageView(R.id.panoramicImageChoose).setVisibility(View.GONE);
                lp.leftMargin = 0;
                timeLp.leftMargin = ScreenUtils.dpToPx(15.0F);
            }
            // The params are written back on every bind, because recycled views keep the margins
            // of the previous mode.
            sparseViewHolder.findView(R.id.panoramicItemLayout).setLayoutParams(lp);
            sparseViewHolder.getTextView(R.id.panoramicNicknameText).setLayoutParams(timeLp);

            final ImageView targetView = sparseViewHolder.getImageView(R.id.panoramicImageView);
            final String localPath = alertInfo.getImagePath(context);
            final TextView promptView = sparseViewHolder.getTextView(R.id.panoramicCapturePrompt);
            final ImageView thumbView = sparseViewHolder.getImageView(R.id.panoramicImageView);
            // The tag records which file this view now stands for, and async callbacks compare
            // against it.
            targetView.setTag(R.id.glide_image_uri, localPath);
            File file = new File(localPath);
            // An existing file is taken as a finished build, and the status is set to 3 in memory.
            if (file.exists()) {
                alertInfo.pushStatus = 3;
                sparseViewHolder.getTextView(R.id.panoramicCapturePrompt).setVisibility(View.GONE);
                ImageLoader.displaySized(getActivity(), localPath, sparseViewHolder.getImageView(R.id.panoramicImageView), R.drawable.img_panorama_pic, new int[]{ScreenUtils.screenWidth, ScreenUtils.screenWidth * 5 / 28});
            } else {
                sparseViewHolder.getImageView(R.id.panoramicImageView).setImageResource(R.drawable.img_panorama_pic);
                // With no file, the waiting prompt shows unless the build has already failed.
                if (alertInfo.pushStatus != 4) {
                    sparseViewHolder.getTextView(R.id.panoramicCapturePrompt).setVisibility(View.VISIBLE);
                } else {
                    sparseViewHolder.getTextView(R.id.panoramicCapturePrompt).setVisibility(View.GONE);
                }
            }

            // An alert needing a build first refetches its URLs when isPushTimeout holds;
            // otherwise it is built straight away. The checks keep a stored 4 from being replaced
            // by 1 or 2.
            if (alertInfo.shouldNotify()) {
                if (alertInfo.isPushTimeout()) {
                    if (alertInfo.pushStatus != 4) {
                        alertInfo.pushStatus = 1;
                    }
                    AlertManager.getInstance().updateVideoUrl(getHelper().getPreferenceString("USER_NAME"),
                            alertInfo, new ResultCallback<AlertInfo>() {
                                @Override
                                public void onSuccess(AlertInfo result) {
                                    // A null result counts as a failure, the same as onFailure.
                                    if (result != null) {
                                        alertInfo.imageUrl = result.imageUrl;
                                        alertInfo.videoUrl = result.videoUrl;
                                        alertInfo.lastPushTime = result.lastPushTime;
                                        alertInfo.durationMillis = result.durationMillis;
                                        if (alertInfo.pushStatus != 4)
                                            alertInfo.pushStatus = 2;
                                        // The refreshed URLs and status 2 are stored before the
                                        // build starts.
                                        AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                                        processPanoramaImage(alertInfo, localPath, thumbView, promptView);
                                    } else {
                                        alertInfo.pushStatus = 4;
                                        AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                                        updateCapturePrompt(thumbView, promptView, localPath);
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    alertInfo.pushStatus = 4;
                                    AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                                    updateCapturePrompt(thumbView, promptView, localPath);
                                }
                            });
                } else {
                    if (alertInfo.pushStatus != 4)
                        alertInfo.pushStatus = 2;
                    processPanoramaImage(alertInfo, localPath, thumbView, promptView);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // Item ids equal adapter positions, header included.
            return position;
        }

        @Override
        public int getItemCount() {
            return alertList.size() + 1;
        }
    }
}
