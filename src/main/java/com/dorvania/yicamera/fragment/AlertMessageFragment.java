/*
 * Shows the alert message list for the selected device and turns a tap on an alert into one of
 * three actions chosen by its category: cloud or live playback at the alert time, downloading the
 * alert video before playing it, or playing it directly. The inner adapter draws each row and
 * fetches missing thumbnails through loadAlertImages, which either downloads them with
 * PictureLoader or first refreshes a timed-out alert through AlertManager and
 * AlertImageLoadCallback. After every data load, checkMiPushAlert looks for the alert a push
 * message pointed at and opens it, scheduling up to three delayed refreshes while it is missing.
 * Opening an alert marks it read and saves it with AlertDbManager, and download outcomes are
 * written to pushStatus, saved and reported through StatisticHelper.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.HeaderRecyclerAdapter;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.alertsupport.VideoDownloadTask2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.db.AlertDbManager;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.receiver.MiMessageReceiver;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.bumptech.glide.request.RequestOptions;
import com.decoder.util.DateUtil;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.cloud.newCloud.activity.CloudVideoActivity;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

public class AlertMessageFragment extends BaseMessageFragment2 {

    /**
     * True while the list is in selection mode, mirrored from setLoadingState. Taps then select
     * rows instead of opening them, and bindItem shows a check mark on each row.
     */
    private boolean selectMode = false;
    /**
     * Alert most recently passed to downloadAlertVideo. Download callbacks only open a player or
     * show a toast when their alert matches this one, so a late result for an earlier tap is saved
     * but not acted on.
     */
    private AlertInfo alertInfo = null;
    // Alert whose video was opened last; removed from the list on resume if its video was deleted
    private AlertInfo isDeleteInfo = null;
    /**
     * Delayed refreshes already posted while the pushed alert was missing from the list;
     * checkMiPushAlert stops posting at 3.
     */
    private int pushCount = 0;
    /**
     * Set once the pushed alert was found and opened. It ends the retries and keeps
     * onHiddenChanged from clearing the push state.
     */
    private boolean isPush = false;
    /**
     * Posted with a 3 s delay by checkMiPushAlert and removed once the pushed alert is found or
     * the page is hidden.
     */
    private Runnable pushRunnable = new Runnable() {
        @Override
        public void run() {
            pullToRefresh.startHeaderRefresh();
        }
    };

    /**
     * Header view shown instead of the no-message view for an empty list when the device has an
     * active cloud order; inflated and sized in initViews.
     */
    private View noCloudView;

    /**
     * emptyContainer is the adapter's header, so swapping its only child changes what the top row
     * of the list shows.
     */
    private void showNoCloudView() {
        emptyContainer.removeAllViews();
        emptyContainer.addView(noCloudView);
    }

    /**
     * Matches the push's device id and alert time against the loaded items and opens the match the
     * way a tap would, chosen by category. While no item matches, another refresh is posted 3 s
     * later. Example: the alert is missing on loads 1, 2 and 3, so pushCount becomes 1, 2, 3. On
     * load 4, pushCount < 3 fails and the push state is reset. Once found, isPush is true, so the
     * else branch also resets it.
     */
    private void checkMiPushAlert() {
        boolean isMiPush = MiMessageReceiver.getIsMiPush();
        if (!isMiPush) {
            AntsLog.E("not from push, return directly");
            return;
        }
        String deviceId = MiMessageReceiver.getDeviceId();
        long alertTime = MiMessageReceiver.getAlertTime();
        // A push without a device id cannot match any alert, so its state is cleared at once
        // instead of retrying.
        if (TextUtils.isEmpty(deviceId)) {
            AntsLog.E("no device id , return directly");
            MiMessageReceiver.resetMiPush();
            return;
        }
        for (AlertInfo alert : items) {
            if (alert.matchesPush(deviceId, alertTime)) {
                isPush = true;
                // Cancels a retry still waiting from an earlier miss, so the list is not refreshed
                // again after the alert was opened.
                pullToRefresh.removeCallbacks(pushRunnable);
                if (alert.isEventCategory()) {
                    downloadAlertVideo(alert);
                } else if (alert.category == 13) {
                    openAlertVideo("", alert);
                } else {
                    openCloudOrPlayer(alert);
                }
                // count 1 marks the alert read. bindItem colours the nickname as unread only while
                // count is 0, and the change is saved before the list is redrawn.
                alert.count = 1;
                AlertDbManager.getInstance().updateAlertInfo(alert);
                messageAdapter.notifyDataSetChanged();
                break;
            }
        }
        // Found pushes skip this branch and go to the reset below. So does a push still missing
        // after three retries.
        if ((pushCount < 3) && !isPush) {
            if (!isPush) {
                pullToRefresh.postDelayed(pushRunnable, 3000);
                pushCount++;
            }
        } else {
            MiMessageReceiver.resetMiPush();
        }
    }

    /**
     * Reports a video download outcome and stores it per video URL under "DOWNLOAD_ALERT_VIDEO" +
     * url (1 success, 0 failure). With no stored value (-1), the outcome is reported as SUCCESS or
     * FAILURE. After that, only a success following a stored failure is reported, as
     * SUCCESS_AFTER_FAILURE. Example: fail, fail, succeed reports FAILURE, nothing,
     * SUCCESS_AFTER_FAILURE. A second success after a stored success reports nothing. Alerts
     * without a videoUrl are skipped entirely.
     */
    private void recordDownloadResult(AlertInfo alert, boolean result) {
        if (alert != null && !TextUtils.isEmpty(alert.videoUrl)) {
            int status = getHelper().getInt("DOWNLOAD_ALERT_VIDEO" + alert.videoUrl, -1);
            if (status == -1) {
                StatisticHelper.reportDownloadAlertVideo(getActivity(), result ? StatisticHelper.DownloadAlertVideoEvent.SUCCESS : StatisticHelper.DownloadAlertVideoEvent.FAILURE);
            } else if (status == 0 && result) {
                StatisticHelper.reportDownloadAlertVideo(getActivity(), StatisticHelper.DownloadAlertVideoEvent.SUCCESS_AFTER_FAILURE);
            }
            getHelper().putInt("DOWNLOAD_ALERT_VIDEO" + alert.videoUrl, result ? 1 : 0);
        }
    }

    @Override
    protected void refreshUi() {
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDataLoaded(List<AlertInfo> data) {
        super.onDataLoaded(data);
        messageAdapter.notifyDataSetChanged();
        // Checked after every load, so a pushed alert that arrives with new data can be opened.
        // pushRunnable's delayed refreshes depend on this to try again.
        checkMiPushAlert();
    }

    @Override
    protected void loadData(boolean showLoading) {
        super.loadData(showLoading);
    }

    @Override
    protected void reloadData() {
        DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "000000");
        super.reloadData();
    }

    @Override
    public void setLoadingState(boolean enable) {
        super.setLoadingState(enable);
        // Loading state doubles as selection mode here. bindItem and onItemClicked both read
        // selectMode.
        selectMode = enable;
    }

    @Override
    protected void updateEmptyView() {
        // The no-message view is restored first as the default header. The checks below replace it
        // only in the cloud case.
        emptyContainer.removeAllViews();
        emptyContainer.addView(noMessageView);
        super.updateEmptyView();
        // End of today (23:59:59) in milliseconds. The difference to endTime measures how far the
        // list's range ends before today.
        long todayTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "235959");
        long diff = todayTime - endTime;
        // Integer division by 86,400,000 ms truncates. For example, an endTime 6.9 days back gives
        // 6, so no cloud view. 7.2 days back gives 7, which qualifies.
        int days = (int) (diff / (60 * 60 * 24 * 1000));
        // All four must hold: at least 7 full days, an empty list, and a chosen device id. The
        // device must also exist and have an in-service cloud order.
        if (days >= 7 && (items == null || items.size() == 0) && !TextUtils.isEmpty(selectedDeviceId)) {
            DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(selectedDeviceId);
            OrderInfo2 orderInfo = deviceInfo != null ? CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.uid) : null;
            boolean cloudActive = orderInfo != null && orderInfo.isInService();
            if (deviceInfo != null && cloudActive) {
                showNoCloudView();
            }
        }
    }

    @Override
    protected void onItemClicked(AlertInfo alert, int position) {
        if (!selectMode) {
            // Without network, only alerts with pushStatus 3 can be opened. That status is set
            // when the video is stored locally, both by downloadAlertVideo and by bindItem when
            // the file exists.
            if (!getHelper().isNetworkAvailable() && alert.pushStatus != 3) {
                getHelper().showNetworkError(R.string.network_connectNetworkFailed);
                return;
            }
            StatisticHelper.reportYiEventSuccess(getContext(), YiEvent.MessageListClick);
            // Categories 1, 3, 5, 7, 9, 11, 14, 15, 21 and 23 open cloud or live playback at the
            // alert time. Categories 2, 4, 6, 8, 10, 12, 16, 22 and 24 download the alert video
            // first. Category 13 plays directly. Any other category, such as 17–20, does nothing
            // but is still marked read below.
            switch (alert.category) {
                case 1:
                case 3:
                case 23:
                case 5:
                case 7:
                case 9:
                case 15:
                case 14:
                case 11:
                case 21:
                    openCloudOrPlayer(alert);
                    StatisticHelper.reportAlertMessageClick(getActivity(), true);
                    break;
                case 2:
                case 4:
                case 24:
                case 6:
                case 8:
                case 10:
                case 16:
                case 12:
                case 22:
                    downloadAlertVideo(alert);
                    StatisticHelper.reportAlertMessageClick(getActivity(), false);
                    break;
                case 13:
                    openAlertVideo("", alert);
                    break;
                default:
                    break;
            }
            // Marking read happens after the action and is saved for every category, including
            // those with no action.
            alert.count = 1;
            AlertDbManager.getInstance().updateAlertInfo(alert);
        } else {
            // In selection mode the tap only selects the alert. It is not opened or marked read.
            onItemSelected(alert);
        }
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the page before the pushed alert was found abandons the push. The pending retry
        // is removed and MiMessageReceiver's state is cleared, so a later load does not open it.
        if (hidden && !isPush) {
            pullToRefresh.removeCallbacks(pushRunnable);
            MiMessageReceiver.resetMiPush();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both must hold: the "isDeleteAlertVideo" preference and isDeleteInfo, which
        // openAlertVideo sets. The alert is removed from the shown list, and both are cleared so
        // the removal happens once.
        if(PreferenceManager.getInstance().getBoolean("isDeleteAlertVideo",false) && isDeleteInfo != null){
            items.remove(isDeleteInfo);
            messageAdapter.notifyDataSetChanged();
            isDeleteInfo = null;
            PreferenceManager.getInstance().putBoolean("isDeleteAlertVideo",false);
        }
    }

    @Override
    protected void onRefreshNeeded() {
        if (callback != null) {
            callback.onReset();
        }
        // Reports the size of allItems, read after callback.onReset() has run.
        StatisticHelper.reportDeleteMessage(getActivity(), allItems.size());
    }

    @Override
    protected void onShowEmptyView() {
        // Same end-of-today and 7-day arithmetic as updateEmptyView; the hint text gets dateLimit
        // (7) as its format argument.
        long todayTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "235959");
        long diff = todayTime - endTime;
        long days = diff / (60 * 60 * 24 * 1000);
        int dateLimit = 7;
        if (days < 7) {
            noMessageText.setText(String.format(getString(R.string.alert_hint_noSavedMessage), dateLimit));
        } else {
            noMessageText.setText(String.format(getString(R.string.alert_hint_noSavedMessage), dateLimit));
        }
    }

    @Override
    public void resetFilters() {
        // The type filter is reduced to the single entry -1 before the base class resets the other
        // filters.
        typeIds.clear();
        typeIds.add(-1);
        super.resetFilters();
        // A device id stored under "ALERT_MESSAGE_DEVICE_DID" preselects the filter item whose
        // second value equals it. The key is then cleared whether or not an item matched, so the
        // preselection is applied only once.
        String deviceId = PreferenceManager.getInstance().getString("ALERT_MESSAGE_DEVICE_DID");
        if (!TextUtils.isEmpty(deviceId)) {
            int devicePos = -1;
            for (int i = 0; i < filterItems.size(); i++) {
                if (deviceId.equals(filterItems.get(i).second)) {
                    devicePos = i;
                    break;
                }
            }
            if (devicePos != -1) {
                selectFilterItem(devicePos);
            }
            PreferenceManager.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", "");
        }
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        // The adapter holds the same items list that checkMiPushAlert and onResume change. Those
        // changes appear after notifyDataSetChanged.
        messageAdapter = new AlertMessageAdapter(getActivity(), items);
        // The header takes adapter position 0, which is why bindItem reads position - 1 and
        // getItemCount adds one.
        messageAdapter.setHeaderView(emptyContainer);
        messageAdapter.setOnItemClickListener(this);
        messageAdapter.setOnItemLongClickListener(this);
        alertList.setAdapter(messageAdapter);
        // Runs after the adapter is attached, so selecting a device filter item here works with a
        // ready list.
        resetFilters();
        StatisticHelper.reportYiEventSuccess(getActivity(), YiEvent.PageMessage);
        noCloudView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_no_cloud,null);
        // The no-cloud view is sized to the screen height minus 220 dp, converted to pixels, so it
        // fills the list area under the page chrome.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ScreenUtils.screenHeight - ScreenUtils.dpToPx(220.0F));
        noCloudView.setLayoutParams(lp);
        // The activate button opens the cloud purchase page from ServerUrls in H5Activity, passed
        // as the "path" extra.
        noCloudView.findViewById(R.id.toActivate).setOnClickListener(e ->{
            Intent intent = new Intent(getActivity(), H5Activity.class);
            intent.putExtra("path", ServerUrls.getCloudBuyH5Url());
            startActivity(intent);
        });
    }

    /**
     * Row adapter for the alert list. Each bindItem call sets the type text and icon, thumbnail
     * visibility, read colour, selection mark and picture for one alert.
     */
    private final class AlertMessageAdapter extends HeaderRecyclerAdapter {
        private Context context;
        private List<AlertInfo> alertList;

        public AlertMessageAdapter(Context context, List<AlertInfo> objects) {
            super(R.layout.alert_message_item);
            this.alertList = objects;
            this.context = context;
        }

        @Override
        public void bindItem(BaseRecyclerAdapter.SparseViewHolder holder, int position) {
            // Row n shows alertList[n - 1], because position 0 is the header.
            AlertInfo info = alertList.get(position - 1);
            holder.getTextView(R.id.messageItemTime).setText(DateTimeUtil.formatTime12h(info.time));
            holder.getTextView(R.id.messageItemSmg).setVisibility(View.VISIBLE);
            holder.getImageView(R.id.messageTypeAlertImg).setVisibility(View.VISIBLE);
            // Each pair of categories shares a text and an icon, for example 1 and 2 for motion,
            // or 3 and 4 for human. Categories 17–20 share the hub alert text. 23 is face, and 24
            // hides both text and icon.
            switch (info.category) {
                case 1:
                case 2:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.alert_detected_motion));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_move);
                    break;
                case 3:
                case 4:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.alert_detected_human));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_human);
                    break;
                case 5:
                case 6:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.alert_detected_babyCrying));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_baby_crying);
                    break;
                case 7:
                case 8:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.alert_type_tips));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_gesture_checked);
                    break;
                case 9:
                case 10:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.alert_detected_trackMotion));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_move_trace);
                    break;
                case 11:
                case 12:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.cameraSetting_alert_sound_hint_detetcted));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_abnormalnoise);
                    break;
                case 13:
                case 14:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.alert_detected_yiphoto));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_yi_take_photo_checked);
                    break;
                case 15:
                case 16:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.alert_detected_yishoot));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_yi_shoot_checked);
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.hub_alerting));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.ic_alert);
                    break;
                case 21:
                case 22:
                    holder.getTextView(R.id.messageItemSmg).setText(R.string.alert_type_motionPir);
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_move);
                    break;
                case 23:
                    holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.alert_detected_face));
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_face);
                    break;
                case 24:
                    holder.getTextView(R.id.messageItemSmg).setVisibility(View.GONE);
                    holder.getImageView(R.id.messageTypeAlertImg).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            holder.getTextView(R.id.messageNickname).setText(getDeviceName(info.did));
            // The thumbnail view is shown for the same categories that the picture switch below
            // loads, including 13. It is hidden for the playback categories and 17–20.
            switch (info.category){
                case 1:
                case 3:
                case 23:
                case 5:
                case 7:
                case 9:
                case 15:
                case 14:
                case 11:
                case 19:
                case 18:
                case 17:
                case 20:
                case 21:
                    holder.getImageView(R.id.messageItemAlertImg).setVisibility(View.GONE);
                    break;
                case 2:
                case 4:
                case 24:
                case 6:
                case 8:
                case 10:
                case 13:
                case 16:
                case 12:
                case 22:
                    holder.getImageView(R.id.messageItemAlertImg).setVisibility(View.VISIBLE);
                    break;
            }
            // count 0 means unread. onItemClicked and checkMiPushAlert set it to 1.
            if (info.count == 0) {
                holder.getTextView(R.id.messageNickname).setTextColor(context.getResources().getColor(R.color.alert_smg_unread));
            } else {
                holder.getTextView(R.id.messageNickname).setTextColor(context.getResources().getColor(R.color.alert_time_read));
            }

            // The selection mark shows only in selection mode. handled picks the selected or
            // normal icon.
            if (selectMode) {
                holder.getImageView(R.id.messageImageChoose).setVisibility(View.VISIBLE);
                if (info.handled) {
                    holder.getImageView(R.id.messageImageChoose).setImageResource(R.drawable.message_select_pre);
                } else {
                    holder.getImageView(R.id.messageImageChoose).setImageResource(R.drawable.message_select_nor);
                }
                // Checked last, so an alert with pushEnabled false always shows the disabled mark,
                // whatever handled says.
                if(!info.pushEnabled){
                    holder.getImageView(R.id.messageImageChoose).setImageResource(R.drawable.message_select_dis);
                }
            } else {
                holder.getImageView(R.id.messageImageChoose).setVisibility(View.GONE);
            }

            // These are the categories that show a thumbnail. The list matches the download and
            // direct-play groups in onItemClicked.
            switch (info.category) {
                case 2:
                case 4:
                case 24:
                case 6:
                case 8:
                case 10:
                case 13:
                case 16:
                case 12:
                case 22:
                    String videoPath = info.getVideoPath(context);
                    String imagePath = info.getImagePath(context);
                    // A stored video file marks the alert as downloaded (pushStatus 3). This lets
                    // onItemClicked open it offline and downloadAlertVideo play the file without
                    // downloading.
                    if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                        info.pushStatus = 3;
                    }
                    // A cached image is shown from disk. Category 24 also shows the "_all.png"
                    // face picture next to it.
                    if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                        ImageLoader.displayCenterCrop(getActivity(), imagePath, holder.getImageView(R.id.messageItemAlertImg), R.drawable.ic_message_pic);
                        if(info.category == 24) {
                            holder.getImageView(R.id.ivFaces).setVisibility(View.VISIBLE);

                            String facePath = imagePath.replace(".png", "_all.png");
                            ImageLoader.displayWithOptions(getActivity(), facePath, holder.getImageView(R.id.ivFaces),
                                    new RequestOptions(), null);
                        }else {
                            holder.getImageView(R.id.ivFaces).setVisibility(View.GONE);
                        }
                    } else {
                        // Without a cached image, loadAlertImages fetches it. Only category 24
                        // passes the face view, so other rows get no face picture and keep ivFaces
                        // hidden.
                        if (info.category == 24) {
                            holder.getImageView(R.id.ivFaces).setVisibility(View.VISIBLE);
                            loadAlertImages(info, holder.getImageView(R.id.messageItemAlertImg), holder.getImageView(R.id.ivFaces));
                        } else {
                            holder.getImageView(R.id.ivFaces).setVisibility(View.GONE);
                            loadAlertImages(info, holder.getImageView(R.id.messageItemAlertImg), null);
                        }
                    }
                    break;
                default:
                    // Categories without a thumbnail always hide the face view, since recycled
                    // rows may have shown it for category 24.
                    holder.getImageView(R.id.ivFaces).setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the header at position 0.
            return alertList.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they follow the row position, not the alert.
            return position;
        }
    }

    /**
     * Shows no picture if the alert has no image URLs. For a timed-out push, it shows whatever is
     * cached at imagePath, then refreshes the alert from the server. AlertImageLoadCallback
     * fetches the images afterwards. Otherwise the image is downloaded straight to imagePath.
     */
    private void loadAlertImages(AlertInfo info, final ImageView view, final ImageView secondView) {

        // Without URLs both views are cleared, so a recycled row does not keep another alert's
        // picture.
        Pair<String, String> images = info.getFirstImageUrls();
        if (images == null) {
            view.setImageDrawable(null);
            if (secondView != null) secondView.setImageDrawable(null);
            return;
        }
        String imageUrl = images.first;
        String backupImageUrl = images.second;
        // The same local path is used as the download target and as the file shown while a
        // timed-out alert refreshes.
        final String imagePath = info.getImagePath(getActivity().getApplicationContext());

        if (info.isPushTimeout()) {
            // Shows the previously cached file, or the placeholder, straight away; the refreshed
            // picture comes later through AlertImageLoadCallback.
            ImageLoader.displayCenterCrop(getActivity(), imagePath, view, R.drawable.ic_message_pic);
            AlertManager.getInstance().updateAlertInfo(getHelper().getString("USER_NAME"),
                    info, new AlertImageLoadCallback(this, info, view, secondView));
        } else {
            new PictureLoader().loadMessageImage(getActivity().getApplicationContext(), imageUrl, backupImageUrl, imagePath, view,
                    new PictureLoader.LoadCallback() {
                        @Override
                        public void onSuccess() {
                            // The face picture loads only while the fragment is resumed and
                            // attached. A callback arriving after the user left then does nothing.
                            if(secondView != null && getActivity() != null && isResumed()){
                                String facePath = imagePath.replace(".png", "_all.png");
                                ImageLoader.displayWithOptions(getActivity(), facePath, secondView,
                                        new RequestOptions(), null);
                            }
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
        }
    }

    /**
     * Needs an existing, online device; otherwise it shows a toast or a network error. With an
     * in-service cloud order it opens cloud video seeking to the alert time and asking for the pin
     * code. Otherwise it opens the live player with alert_time.
     */
    private void openCloudOrPlayer(AlertInfo alert) {
        if (getActivity() == null) return;
        DeviceManager ddm = DeviceManager.getDeviceManager();
        DeviceInfo deviceInfo = ddm.getDeviceByDid(alert.did);
        if (deviceInfo == null) {
            getHelper().showToast(R.string.others_noDevice);
            return;
        }
        if (!deviceInfo.isOnline) {
            AntsLog.d("MessageFragment", "device is offline");
            getHelper().showNetworkError(R.string.camera_hint_noConnection);
            return;
        }
        OrderInfo2 orderInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.uid);
        boolean cloudActive = orderInfo != null && orderInfo.isInService();
        if (cloudActive) {
            Intent intent = new Intent(getActivity(), CloudVideoActivity.class);
            intent.putExtra("uid", deviceInfo.uid);
            intent.putExtra("chooseDeviceNickname", deviceInfo.nickName);
            intent.putExtra("CLOUD_SEEK_TIME", alert.time);
            intent.putExtra("is_need_pin_code",true);
            AntsLog.d("MessageFragment", "seekTime = " + (alert.time));
            startActivity(intent);
        } else {
            AntsLog.d("MessageFragment", "Jump  to camera:" + deviceInfo.uid + ", at time:" + DateUtil.formatToNormalStyle(alert.time));
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra("uid", deviceInfo.uid);
            intent.putExtra("alert_time", alert.time);
            startActivity(intent);
        }
    }

    /**
     * Stores the alert in isDeleteInfo so onResume can drop it if its video was deleted. The alert
     * goes to the player as an Alert built with Alert.from, along with the device's nickname.
     */
    private void openAlertVideo(String path, AlertInfo alert) {
        if (getActivity() == null) return;
        isDeleteInfo = alert;
        Intent intent = new Intent(getActivity(), MessageAlertVideoPlayActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("alertInfo", Alert.from(alert));
        intent.putExtra("nickname", getDeviceName(alert.did));
        startActivity(intent);
    }

    /**
     * Same device checks as openCloudOrPlayer, but always opens the live player. The download
     * failure paths use it as a fallback.
     */
    private void openPlayerAtAlertTime(AlertInfo alert) {
        if (getActivity() == null) return;
        DeviceManager ddm = DeviceManager.getDeviceManager();
        DeviceInfo deviceInfo = ddm.getDeviceByDid(alert.did);
        if (deviceInfo == null) {
            getHelper().showToast(R.string.others_noDevice);
            return;
        }
        if (!deviceInfo.isOnline) {
            AntsLog.d("MessageFragment", "device is offline");
            getHelper().showNetworkError(R.string.camera_hint_noConnection);
            return;
        }
        AntsLog.d("MessageFragment", "Jump  to camera:" + deviceInfo.uid + ", at time:" + DateUtil.formatToNormalStyle(alert.time));
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("uid", deviceInfo.uid);
        intent.putExtra("alert_time", alert.time);
        startActivity(intent);
    }

    /**
     * Handles pushStatus as shown: 1 while a timed-out alert refreshes, 2 while downloading, 3
     * when stored, 4 after a failure, 0 when a stored file is missing. Example: status 3 with the
     * file gone becomes 0, is saved, and this method runs again on the same alert.
     */
    private void downloadAlertVideo(final AlertInfo alert) {
        VideoDownloadTask2.DownloadCallback downloadCallback = new VideoDownloadTask2.DownloadCallback() {
            @Override
            public void onFailure(AlertInfo alert) {
                alert.pushStatus = 4;
                AlertDbManager.getInstance().updateAlertInfo(alert);
                // Status is saved for every result. The toast, player fallback and reports happen
                // only for the alert last passed here.
                if (alert.isSameAlert(alertInfo)) {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    getHelper().showToast(R.string.alert_hint_loadFailed);
                    // After a failed download the live player is opened at the alert's time
                    // instead.
                    openPlayerAtAlertTime(alert);
                    StatisticHelper.reportAlertVideoClick(getActivity(), false);
                    recordDownloadResult(alert, false);
                }
            }

            @Override
            public void onSuccess(AlertInfo alert, String path) {
                alert.pushStatus = 3;
                AlertDbManager.getInstance().updateAlertInfo(alert);
                if (alert.isSameAlert(alertInfo)) {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    openAlertVideo(path, alert);
                    StatisticHelper.reportAlertVideoClick(getActivity(), true);
                    recordDownloadResult(alert, true);
                }
            }
        };
        // Set before any download starts, so the callbacks can tell whether their alert is still
        // the current one.
        alertInfo = alert;
        final String videoPath = alert.getVideoPath(getActivity());
        if (alert.isPushPending()) {
            mActivity.showLoading();
            // A timed-out alert is refreshed from the server first. Only a true result sets status
            // 2 and starts the download of alert.videoUrl.
            if (alert.isPushTimeout()) {
                alert.pushStatus = 1;
                getHelper().showToast(R.string.alert_camera_hint_loading1);
                AlertManager.getInstance().updateAlertInfo(getHelper().getString("USER_NAME"),
                        alert, new ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean value) {
                                if (value) {
                                    messageAdapter.notifyDataSetChanged();
                                    alert.pushStatus = 2;
                                    String videoPath = alert.getVideoPath(getActivity());
                                    VideoDownloadTask2 task = new VideoDownloadTask2(alert, mActivity, downloadCallback);
                                    task.execute(alert.videoUrl, videoPath);
                                } else {
                                    // A false refresh result takes the same path as a failed
                                    // refresh: status 4, a toast, reports and the player fallback.
                                    onFailure();
                                }
                            }

                            @Override
                            public void onFailure() {
                                // The loading dialog from the pending branch is closed here,
                                // because no download will follow.
                                mActivity.dismissLoading();
                                alert.pushStatus = 4;
                                AlertDbManager.getInstance().updateAlertInfo(alert);
                                getHelper().showToast(R.string.alert_hint_loadFailed);
                                StatisticHelper.reportAlertVideoClick(getActivity(), false);
                                recordDownloadResult(alert, false);
                                openPlayerAtAlertTime(alert);
                            }
                        });
            } else {
                // Not timed out: the download starts at once with status 2. Status 2 also makes a
                // second tap show only the "loading" hint.
                alert.pushStatus = 2;
                getHelper().showToast(R.string.alert_camera_hint_loading1);
                String downloadPath = alert.getVideoPath(getActivity());
                VideoDownloadTask2 task = new VideoDownloadTask2(alert, mActivity, downloadCallback);
                task.execute(alert.videoUrl, downloadPath);
            }
        } else {
            // Not pending: status 2 means a download is already running, so only a hint is shown.
            // Status 3 plays the stored file. Other statuses do nothing here.
            if (alert.pushStatus == 2) {
                getHelper().showToast(R.string.alert_camera_hint_loading2);
            } else if (alert.pushStatus == 3) {
                if (new File(videoPath).exists()) {
                    openAlertVideo(videoPath, alert);
                } else {
                    // The stored file is gone, so the status is reset to 0 and saved before
                    // downloading again.
                    alert.pushStatus = 0;
                    AlertDbManager.getInstance().updateAlertInfo(alert);
                    downloadAlertVideo(alert);
                }
            }
        }
    }
}
