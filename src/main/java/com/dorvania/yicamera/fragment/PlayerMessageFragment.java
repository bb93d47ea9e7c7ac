/*
 * Shows one camera's alert messages in a list with pinned day headers. Alerts are loaded one day
 * at a time, walking a day cursor (dayPosition) down through dayList as the user scrolls to the
 * bottom or taps a header arrow. Each response is merged into the shared alerts list and regrouped
 * into sections, which the inner adapter reads directly. Tapping a row leads to one of three
 * outcomes: the local video plays (downloading it first if needed), cloud playback opens, or a
 * storage hint is shown. onCreateView must wire the views before initDaysAndLoad starts the first
 * request, because the load writes to emptyView and the adapter.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.syvolin.yiplayer.adapter.SectionedBaseAdapter;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.alert.AlertRepository2;
import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.alertsupport.VideoDownloadTask;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.facetag.FaceImage;
import com.dorvania.yicamera.facetag.FaceTag;
import com.dorvania.yicamera.facetag.FaceTagCallback;
import com.dorvania.yicamera.facetag.FaceTagManager;
import com.dorvania.yicamera.facetag.FaceTagPayload;
import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.TimeUtils;
import com.syvolin.yiplayer.view.PinnedHeaderListView;
import com.bumptech.glide.request.RequestOptions;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.cloud.newCloud.activity.CloudVideoActivity;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own header-click and scroll listener: header arrows page between day sections, and
 * reaching the list bottom loads the next day.
 */
public class PlayerMessageFragment extends BaseUiFragment
        implements PinnedHeaderListView.OnHeaderClickListener, AbsListView.OnScrollListener {
    private static final String TAG = "PlayerMessageFragment";

    private PinnedHeaderListView listView;
    private ListViewAdapter adapter;
    private View emptyView;

    /**
     * Cleared and set to the single value -1 in onCreateView, then passed to
     * AlertManager.getAlertTexts when the day list is built.
     */
    private final List<Integer> dayIndexes = new ArrayList<>();
    /**
     * Day strings whose parts are separated by "-". The list is reversed after loading, and
     * dayPosition indexes into it, counting down from the last index to 0.
     */
    private List<String> dayList;

    /**
     * Rebuilt from the alerts list after each response. The adapter reads it directly, so every
     * replacement must be followed by notifyDataSetChanged.
     */
    private List<Section> sections = new ArrayList<>();
    private List<Alert> alerts = new ArrayList<>();
    /**
     * The alert last handed to the video player. onResume drops it from its section when the
     * isDeleteAlertVideo preference flag is set.
     */
    private Alert selectedAlert = null;

    private int dayCount = 0;
    /**
     * Index in dayList of the next day to request. It starts at dayCount - 1 and drops by one
     * after each response, so -1 means no day is left.
     */
    private int dayPosition = -1;
    /**
     * True while a header arrow has asked for a day that is not loaded yet. The response then
     * jumps to the new section, and onScroll starts no load while it is set.
     */
    private boolean footerRefreshing;

    private long startTime;
    private long endTime;
    /**
     * Gates scroll-triggered loading. It is false while a request is in flight and set back to
     * true when the response arrives or when no day string remains.
     */
    private boolean hasMoreAlerts;

    /**
     * Set in onAttach only when the host activity implements PhotoViewController; every use checks
     * it for null.
     */
    private PhotoViewController playerCallback;

    private String uid;
    private DeviceInfo deviceInfo;
    /**
     * The alert whose download was started most recently. A finished download opens the player
     * only if its alert still matches this one, so a later tap supersedes an earlier download.
     */
    private Alert pendingAlert = null;

    private PinnedHeaderListView.SectionedItemClickListener itemClickListener = new PinnedHeaderListView.SectionedItemClickListener() {

        @Override
        public void onSectionItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
            // While the host is encoding an MP4 recording, a tap only hides the player view and
            // does nothing else.
            if (playerCallback != null && MP4Recorder.getInstance().isEncoding()) {
                playerCallback.hide();
                return;
            }

            final Alert iAlert = (Alert) adapter.getItem(section, position);
            // Offline taps are allowed only for status 3, which the download callback sets once
            // the video file is on disk.
            if (!getHelper().isNetworkAvailable() && iAlert.getStatus() != 3) {
                getHelper().showMessage(R.string.network_connectNetworkFailed);
                return;
            }
            // Kind 13 opens the player straight away with an empty path, skipping both the
            // download and the cloud branch.
            if (iAlert.getAlertKind() == 13) {
                openAlertVideo("", iAlert);
            } else {
                // Alerts without media go to cloud playback. The boolean passed to the statistics
                // call is true for the cloud path and false for the download path.
                if (!iAlert.hasMedia()) {
                    openCloudVideo(iAlert);
                    StatisticHelper.reportAlertMessageClick(getActivity(), true);
                } else {
                    downloadAndOpenAlertVideo(iAlert);
                    StatisticHelper.reportAlertMessageClick(getActivity(), false);
                }
            }
            // Marks the row read: getItemView draws sequence 0 in the unread colour. The new value
            // is persisted and redrawn even if the branch above returned early, for example on a
            // network or device check.
            iAlert.setSequence(1);
            AlertRepository2.Companion.insertAlerts(new Alert[]{iAlert});
            adapter.notifyDataSetChanged();
        }

        // Starts or reuses a download of the alert's video and opens the player when the file is
        // ready. Status codes set along the way are 1 while an expired alert is refreshed, 2 while
        // downloading, 3 once downloaded, 4 on failure, and 0 to force a new download.
        private void downloadAndOpenAlertVideo(final Alert iAlert) {
            VideoDownloadTask.DownloadCallback callback = new VideoDownloadTask.DownloadCallback() {
                @Override
                public void onDownloadSuccess(Alert alert, String videoPath) {
                    // Status 3 is persisted before the pendingAlert check, so a download the user
                    // no longer waits for still counts as done for later taps.
                    alert.setStatus(3);
                    AlertRepository2.Companion.insertAlerts(new Alert[]{alert});
                    if (alert.getUniqueKey().equals(pendingAlert.getUniqueKey()) == false) {
                        return;
                    }
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    openAlertVideo(videoPath, alert);
                }

                @Override
                public void onDownloadFailure(Alert alert) {
                    // A failed download also checks whether the camera reports a missing SD card
                    // for that time.
                    alert.setStatus(4);
                    AlertRepository2.Companion.insertAlerts(new Alert[]{alert});
                    getHelper().showToast(R.string.alert_hint_loadFailed);
                    PlayerMessageFragment.this.showStorageHint(alert.getTime());
                }
            };

            // Set before any branch returns, so it records the latest tapped alert even if this
            // call ends with only a toast.
            pendingAlert = iAlert;
            String downloadVideoPath = iAlert.getVideoPath(getActivity());
            // When isStatusDone() is false, only statuses 2 (a toast says loading is in progress)
            // and 3 (play the local file) are acted on; any other status does nothing.
            if (iAlert.isStatusDone()) {
                if (getHelper().isNetworkAvailable() == false) {
                    getHelper().showToast(R.string.network_connectNetworkFailed);
                    return;
                }
                mActivity.showLoading();

                if (getHelper().isMobileNetwork()) {
                    getHelper().showToast(R.string.network_noWifi);
                }
                // An expired alert is refreshed through updateAlert before downloading. Status 1
                // marks a refresh in progress, so a second tap during it skips this branch and
                // downloads with the current data.
                if (iAlert.isExpired() && iAlert.getStatus() != 1) {

                    getHelper().showToast(R.string.alert_camera_hint_loading1);
                    iAlert.setStatus(1);
                    ObservableSubscribeProxy<Alert> singleObserver =
                            AlertRepository2.Companion.updateAlert(iAlert)
                                    .as(AutoDispose.autoDisposable(getScopeProvider()));
                    singleObserver.subscribe(
                            new BaseObserver<Alert>() {
                                @Override
                                public void onNext(Alert freshAlert) {
                                    // Getting back an alert equal to the original is treated as a
                                    // failed refresh: the loading dialog is dismissed, the
                                    // load-failed status is stored and no download starts.
                                    if (freshAlert.equals(iAlert)) {
                                        mActivity.dismissLoading();
                                        iAlert.setStatus(Alert.Companion.statusLoadFailed());
                                        AlertRepository2.Companion.insertAlerts(new Alert[]{iAlert});
                                        getHelper().showToast(R.string.alert_hint_loadFailed);
                                        StatisticHelper.reportAlertVideoClick(getActivity(), false);
                                        return;
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                    // After a real refresh the download uses the fresh alert's
                                    // URLs and path. The callback therefore receives the fresh
                                    // alert, and its unique key is compared against pendingAlert.
                                    iAlert.setStatus(2);
                                    AlertRepository2.Companion.insertAlerts(new Alert[]{iAlert});
                                    String videoPath = freshAlert.getVideoPath(getActivity());
                                    VideoDownloadTask downloadTask =
                                            new VideoDownloadTask(
                                                    freshAlert, mActivity, callback);
                                    downloadTask.execute(freshAlert.getVideoUrls(), videoPath);
                                }
                            });
                } else {
                    // Here status 2 is only set in memory, unlike the refreshed branch above,
                    // which persists it.
                    iAlert.setStatus(2);
                    getHelper().showToast(R.string.alert_camera_hint_loading1);
                    String videoPath = iAlert.getVideoPath(getActivity());
                    VideoDownloadTask downloadTask =
                            new VideoDownloadTask(iAlert, mActivity, callback);
                    downloadTask.execute(iAlert.getVideoUrls(), videoPath);
                }
            } else {
                if (iAlert.getStatus() == 2) {
                    getHelper().showToast(R.string.alert_camera_hint_loading2);
                } else if (iAlert.getStatus() == 3) {
                    // Status 3 with the file gone from disk resets the alert to 0, persists it and
                    // runs this method again, so the download path is chosen anew.
                    if (new File(downloadVideoPath).exists()) {
                        openAlertVideo(downloadVideoPath, iAlert);
                    } else {
                        iAlert.setStatus(0);
                        AlertRepository2.Companion.insertAlerts(new Alert[]{iAlert});
                        downloadAndOpenAlertVideo(iAlert);
                    }
                }
            }
        }

        // Checks run in a fixed order, each ending with a message: network available, player not
        // playing, device known, device online. Only then is cloud service consulted.
        private void openCloudVideo(Alert alert) {
            AntsLog.d(TAG, " messageClick");
            if (getHelper().isNetworkAvailable() == false) {
                getHelper().showToast(R.string.network_connectNetworkFailed);
                return;
            }
            if (playerCallback != null && playerCallback.isPlaying()) {
                getHelper().showToast(R.string.camera_hint_noConnection);
                return;
            }
            if (deviceInfo == null) {
                getHelper().showToast(R.string.others_noDevice);
                return;
            }
            if (!deviceInfo.isOnline) {
                AntsLog.d(TAG, "device is offline");
                getHelper().showMessage(R.string.camera_hint_noConnection);
                return;
            }
            OrderInfo2 orderInfo2 = CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.uid);
            // A missing cloud order counts as no service. The alert time is then used either as
            // the cloud seek position or as the time for the SD card hint.
            boolean isCloudInService = (orderInfo2 != null && orderInfo2.isInService());
            if (isCloudInService) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), CloudVideoActivity.class);
                    intent.putExtra("uid", deviceInfo.uid);
                    intent.putExtra("chooseDeviceNickname", deviceInfo.nickName);
                    intent.putExtra("CLOUD_SEEK_TIME", alert.getTime());
                    AntsLog.d(TAG, "seekTime = " + alert.getTime());
                    startActivity(intent);
                }
            } else {
                // Without cloud service, SD-capable devices get the storage hint; other devices
                // get a prompt to buy cloud storage.
                if (deviceInfo.isSdcardSupported()) {
                    showStorageHint(alert.getTime());
                } else {
                    getHelper().showToast(R.string.alert_hint_purchaseCloud);
                }
            }
        }

        @Override
        public void onSectionHeaderClick(AdapterView<?> adapterView, View headerView, int section, long id, float clickPositon) {
            PlayerMessageFragment.this.onHeaderClick(headerView, clickPositon, section);
        }
    };

    /**
     * Builds sections from consecutive runs of alerts that share a localized date title. It
     * expects the alerts ordered so that each day is contiguous. For times on day A, day A, day B,
     * it yields sections of sizes [2, 1]. An alert whose title is empty is added to the current
     * section, and a title that comes back later after another day starts a new section.
     */
    private List<Section> buildSections(List<Alert> alerts) { // 将alert按日期分组
        String lastTitle = "";
        Section iSection = null;
        Log.i(TAG, "fillAlertSection: ");

        List<Section> result = new ArrayList<>();
        for (Alert iAlert : alerts) {
            String currentTitle = TimeUtils.formatDateLocalized(iAlert.getTime());  //同一天为一组
            if (TextUtils.isEmpty(currentTitle) == false && currentTitle.equals(lastTitle) == false) { //有新的alert加入新的section
                Log.i(TAG, "fillAlertSection: add section: " + currentTitle);
                iSection = new Section();
                iSection.title = currentTitle;
                result.add(iSection);
                lastTitle = currentTitle;
            }
            iSection.alerts.add(iAlert);
        }
        for (Section section : result) {
            Log.i(TAG, "fillAlertSection: section " + section.title);
        }
        return result;
    }

    /**
     * Returns the day string at index residue with its "-" separators removed, so "ab-cd-ef"
     * becomes "abcdef". It returns an empty string when dayList is null or the index is out of
     * range, which requestAlertInfos treats as no day left.
     */
    private String getDayDigits(int residue) {
        StringBuffer numberBuffer = new StringBuffer();
        if (dayList != null && residue >= 0 && residue < dayList.size()) {
            String day = dayList.get(residue);
            String[] splitStr = day.split("-");
            for (String part : splitStr) {
                numberBuffer.append(part);
            }
        }
        return numberBuffer.toString();
    }

    /**
     * Maps a time to a flat list position in which each section header takes one row. It returns
     * -1 when no section title matches the time's date.
     */
    private int findPositionForTime(long timeMs) {
        String targetTitle = TimeUtils.formatDateLocalized(timeMs);
        // 仿 ListView 的条目序号（section 占一行）
        if (sections == null || sections.isEmpty()) {
            return -1;
        }
        int sectionIndex = -1;
        int alertIndex = -1;
        Section targetSection = null;
        // sectionIndex ends on the matching section; if none matches, targetSection stays null,
        // alertIndex stays -1 and the result is -1.
        for (Section section : sections) {
            ++sectionIndex;
            if (section.title.equalsIgnoreCase(targetTitle)) {
                targetSection = section;
                break;
            }
        }
        long gap = -1;
        if (targetSection != null) {
            // Walks the day's alerts while the distance to timeMs keeps shrinking and stops at the
            // first one that is not closer. With distances 50, 20, 30 it stops at the third, so
            // alertIndex is 1.
            for (Alert a : targetSection.alerts) {
                if (gap == -1 || Math.abs(a.getTime() - timeMs) < gap) {
                    gap = Math.abs(a.getTime() - timeMs);
                    alertIndex++;
                } else {
                    break;
                }
            }
        }
        int itemPos = -1;
        if (sectionIndex >= 0 && alertIndex >= 0) {
            // Adds one header row per section, plus the alert counts of the sections before the
            // target. For sizes [3, 2] and a target in section 1 with alertIndex 1: k=0 gives
            // 0+3=3, and k=1 gives 4+1=5.
            for (int k = 0; k <= sectionIndex; ++k) {
                ++itemPos; // 这个section的title
                if (k == sectionIndex) {
                    itemPos += alertIndex; // 这个section（日期）的alert
                } else {
                    itemPos += sections.get(k).alerts.size();
                }
            }
        }
        return itemPos;
    }

    private void initViews(View rootView) {
        listView = rootView.findViewById(R.id.pinnedListView);
        adapter = new ListViewAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setHeaderClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(this);

        emptyView = rootView.findViewById(R.id.alertNoMessageText);
    }

    /**
     * The uid argument is required: initDaysAndLoad reads it from the arguments to look up the
     * device.
     */
    public static PlayerMessageFragment newInstance(String uid) {
        Bundle args = new Bundle();
        args.putString("uid", uid);
        PlayerMessageFragment fragment = new PlayerMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fetches the alerts for dayList[dayPosition] and merges them into the list. The request runs
     * on the IO scheduler, delivers on the main thread and is disposed with the fragment's scope.
     */
    private void requestAlertInfos() {
        hasMoreAlerts = false;
        // With no days at all, the lists are cleared and the empty view is shown. hasMoreAlerts
        // stays false, so scrolling starts no further loads.
        if (dayCount == 0) {
            emptyView.setVisibility(View.VISIBLE);
            sections = new ArrayList<>();
            alerts = new ArrayList<>();
            adapter.notifyDataSetChanged();
            return;
        }

        String daystr = getDayDigits(dayPosition);

        // An empty day string means dayPosition has left the list, normally -1 after the last day.
        // hasMoreAlerts is set true and nothing is fetched, so later scrolls land here again.
        if (TextUtils.isEmpty(daystr)) {
            hasMoreAlerts = true;
            return;
        }

        // The day's digits plus "000000" and "235959" give the start and end of that whole day as
        // timestamps.
        endTime = TimeUtils.parseCompactDateTime(daystr + "235959");
        startTime = TimeUtils.parseCompactDateTime(daystr + "000000");
        // Kept false until the response arrives, so onScroll does not start a second request for
        // the same day.
        hasMoreAlerts = false;
        Log.i(TAG, "requestAlertInfos called + " + daystr);

        String userName = getHelper().getPreference("USER_NAME");

        ObservableSubscribeProxy<List<Alert>> webObserver =
                AlertRepository2.Companion.fetchAlertList(userName, deviceInfo.did, startTime, endTime)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .as(AutoDispose.autoDisposable(getScopeProvider()));
        webObserver.subscribe(
                new BaseObserver<List<Alert>>() {
                    @Override
                    public void onNext(List<Alert> result) {
                        AntsLog.d(
                                TAG,
                                "z onSuccess, result:"
                                        + result.size()
                                        + ", dayPosition : "
                                        + dayPosition);
                        DeviceCloudInfo info = CloudManager.getInstance().getDeviceCloudInfo(uid);
                        // For W102 devices without cloud service, alerts older than 24 hours (24 *
                        // 60 * 60 * 1000 = 86,400,000 ms before now) are removed from the result
                        // before merging.
                        if (deviceInfo != null && deviceInfo.isW102()) {
                            if (info != null && info.isInService()) {
                                AntsLog.d(TAG, "ignore w102 " + deviceInfo.uid);
                            } else {
                                long now = System.currentTimeMillis();
                                Iterator<Alert> it = result.iterator();
                                while (it.hasNext()) {
                                    Alert a = it.next();
                                    if (now - a.getTime() > 24 * 60 * 60 * 1000) {
                                        AntsLog.d(
                                                TAG,
                                                "remove w102 alert"
                                                        + a.getTime());
                                        it.remove();
                                    } else {
                                        AntsLog.d(
                                                TAG,
                                                "ignore w102 alert"
                                                        + a.getTime());
                                    }
                                }
                            }
                        }

                        List<Alert> copyAlerts = new ArrayList<>();
                        List<Section> copySections = new ArrayList<>();
                        // dayCount == dayPosition + 1 only on the first day requested; that
                        // response replaces the lists. Later days are appended. With dayCount 5,
                        // the request at position 4 replaces and the one at position 3 appends.
                        if (dayCount != dayPosition + 1) {
                            copyAlerts.addAll(alerts);
                            copySections.addAll(sections);
                        }

                        if (result.isEmpty()) {
                            hasMoreAlerts = true;
                        } else
                            copyAlerts.addAll(result);
                        List<Section> newSections;
                        // The empty view depends on the merged list, not on this response alone,
                        // so an empty later day keeps the earlier rows visible.
                        if (copyAlerts.isEmpty()) {
                            newSections = new ArrayList<>();
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            newSections = buildSections(copyAlerts);
                            emptyView.setVisibility(View.GONE);
                        }
                        // updateArchived runs on every merged alert, including ones already shown,
                        // before the adapter redraws.
                        for (Alert alert : copyAlerts) {
                            alert.updateArchived();
                        }

                        sections = newSections;  // 分组
                        alerts = copyAlerts;

                        adapter.notifyDataSetChanged();

                        // For a header-arrow load, the list jumps to the header of the section for
                        // the day just loaded, at dayCount - dayPosition - 1. With dayCount 5 and
                        // dayPosition 2 that is section 2, at index (1 + size0) + (1 + size1).
                        if (footerRefreshing) {
                            footerRefreshing = false;
                            int section = dayCount - dayPosition - 1;
                            AntsLog.d(
                                    TAG, "getFooterRefresh section : " + section);
                            int index = 0;
                            for (int i = 0; i < section; i++) {
                                index += 1;
                                index += sections.get(i).alerts.size();
                            }

                            listView.setSelection(index);
                            listView.invalidate();
                        }
                        // The cursor moves to the next day only after a response arrives; a
                        // request that never answers leaves it in place.
                        dayPosition--;
                        hasMoreAlerts = true;
                    }
                });
    }

    /**
     * The toast needs all three conditions: a player callback is attached, it reports -2 for the
     * time, and the device supports SD cards.
     */
    private void showStorageHint(long time) {
        // -2: no SD card in the camera
        if (playerCallback != null && playerCallback.findIndexByTime(time) == -2 && deviceInfo.isSdcardSupported()) {
            getHelper().showToast(R.string.storage_hint_noSD1);
        }
    }

    /**
     * Scrolls so the header of the given section is at the top. The bound check lets section equal
     * sections.size(), one past the last section, which means the day after the loaded ones.
     */
    private void scrollToSection(int section) {
        AntsLog.d("onHeaderClick", "setSelectionFromSection section : " + section);
        if (section < 0 || section > sections.size()) {
            return;
        }
        // True when the section's day is not loaded yet. With dayCount 5 and two days loaded,
        // dayPosition is 2, so section 2 gives 2+2+1=5 and triggers a load that then jumps to it.
        if (dayPosition + section + 1 == dayCount) {
            footerRefreshing = true;
            requestAlertInfos();
            return;
        }
        // The flat index of a header is one row per earlier header plus the earlier sections'
        // alerts: sizes [3, 2] and section 1 give 1+3=4.
        int index = 0;
        for (int i = 0; i < section; i++) {
            index += 1;
            index += sections.get(i).alerts.size();
        }

        listView.setSelection(index);
        listView.invalidate();

    }

    /**
     * Remembers the alert so onResume can drop it if the player deletes it. The request is started
     * on the activity, so the result for code 1002 goes to the activity, not this fragment.
     */
    private void openAlertVideo(String videoPath, Alert alert) {
        if (getActivity() != null) {
            selectedAlert = alert;
            Intent intent = new Intent(getActivity(), MessageAlertVideoPlayActivity.class);
            intent.putExtra("path", videoPath);
            intent.putExtra("alertInfo", alert);
            intent.putExtra("nickname", deviceInfo.nickName);
            intent.putExtra("fromPlayer", true);
            getActivity().startActivityForResult(intent, 1002);
        }
    }

    /**
     * The header title is centred on the screen, and the arrow hit zones are the 40 dp strips just
     * left and right of it. On a 1080 px screen with a 300 px title, left is 390 and right is 690.
     */
    @Override
    public void onHeaderClick(View headerView, float xPosition, int section) {

        View textItem = headerView.findViewById(R.id.textItem);
        int left = (ScreenUtils.screenWidth - textItem.getWidth()) / 2;
        int right = (ScreenUtils.screenWidth + textItem.getWidth()) / 2;

        if (xPosition < left && xPosition > left - ScreenUtils.dpToPx(40)) {// 点击左翻页按钮
            // Left moves to section + 1, meaning the next day in load order. It is refused only
            // when that section is not loaded and no day is left to request.
            if ((section < 0 || sections == null || sections.size() <= section + 1)
                    && dayPosition < 0) {
                return;
            } else {
                scrollToSection(section + 1);
            }
        } else if (xPosition > right && xPosition < right + ScreenUtils.dpToPx(40)) {// 点击右翻页按钮
            // Right moves to section - 1 and is refused on section 0, matching the disabled right
            // arrow drawn for that header.
            if (section <= 0 || sections == null || sections.size() <= section) {
                return;
            }
            scrollToSection(section - 1);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PhotoViewController) {
            playerCallback = (PhotoViewController) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.player_message, null);

        // Reset before loading because getAlertTexts receives this list on every view creation.
        dayIndexes.clear();
        dayIndexes.add(-1);
        // Views and adapter must exist before initDaysAndLoad, which shows the empty view or
        // starts a request that updates the adapter.
        initViews(rootView);
        initDaysAndLoad();
        needTransparent = false;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onResume so face-image updates stop redrawing the list after
        // destruction.
        FaceTagManager.getInstance().removeListener(faceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        FaceTagManager.getInstance().addListener(faceListener);
        // Only acts when the player reported a deletion and an alert was opened from this list.
        // The flag is cleared afterwards so the removal happens once.
        if (PreferenceManager.getInstance().getBoolean("isDeleteAlertVideo", false) && selectedAlert != null) {
            for (Section iSection : sections) {
                if (iSection.alerts.contains(selectedAlert)) {
                    iSection.alerts.remove(selectedAlert);
                    if (iSection.alerts.size() == 0) {
                        sections.remove(iSection);
                    }
                    // The break after removing keeps the for-each loop from going on over the
                    // sections list it has just changed.
                    break;
                }
            }
            if (sections != null && sections.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            selectedAlert = null;
            PreferenceManager.getInstance().putBoolean("isDeleteAlertVideo", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the device uid is saved; onViewStateRestored looks the device up again from it.
        if (deviceInfo != null) {
            outState.putString("uid", deviceInfo.uid);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next day when the last row is visible, no load is in flight and no
        // header-arrow load is pending.
        if (totalItemCount > 0 && hasMoreAlerts && footerRefreshing == false) {
            if (totalItemCount == view.getLastVisiblePosition() + 1) {
                // 滚动到了底部
                requestAlertInfos();
            }
        }
    }

    /**
     * Runs after onCreateView, so a restored uid replaces the device that initDaysAndLoad found
     * from the arguments.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            String savedUid = savedInstanceState.getString("uid");
            deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(savedUid);
        }
    }

    /**
     * Builds the day list for this device's did and starts the first request from its last entry.
     * Devices that are unknown or lack alert support only get the empty view.
     */
    public void initDaysAndLoad() {
        Bundle bdl = getArguments();
        this.uid = bdl.getString("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo != null && deviceInfo.isAlertSupported()) {
            List<String> dids = new ArrayList<>();
            dids.add(deviceInfo.did);
            dayList = AlertManager.getInstance().getAlertTexts(dids, dayIndexes);
            // After the reverse, the first request reads the last entry, and later requests move
            // toward index 0.
            Collections.reverse(dayList);
            for (String day : dayList) {
                Log.d(TAG, " days is " + day);
            }
            dayCount = dayList.size();
            dayPosition = dayCount - 1;
            requestAlertInfos();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls to the row nearest the given time among the loaded days; it does nothing when no
     * loaded section covers that date.
     */
    public void seekToTime(long timeMs) {
        int position = findPositionForTime(timeMs);
        if (position >= 0) {
            listView.setSelection(position);
            listView.invalidate();
        }
    }

    /**
     * One pinned header: the localized date title and that day's alerts in response order.
     */
    private class Section {
        String title;
        List<Alert> alerts = new ArrayList<>();
    }

    private final class ViewHolder {
        public TextView timeText;
        public TextView messageText;
        public TextView nicknameText;
        public ImageView alertImage;
        public ImageView typeImage;
        public ImageView facesImage;
    }

    /**
     * Reads the outer sections list directly instead of keeping a copy, so its counts always
     * follow the latest assignment.
     */
    public class ListViewAdapter extends SectionedBaseAdapter {
        private LayoutInflater inflater;
        private Context mContext;

        public ListViewAdapter(Context aContext) {
            mContext = aContext;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public Object getItem(int section, int position) {
            return sections.get(section).alerts.get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            // Every row reports id 0, so row ids cannot tell alerts apart.
            return 0;
        }

        /**
         * Loads the alert thumbnail using its first (did, filename) pair and does nothing when
         * there is no pair. On success it also loads a face image from the same path with ".png"
         * replaced by "_all.png". Both calls in getItemView pass a null faceImage, so from there
         * only the thumbnail loads.
         */
        private void loadAlertImageFromServer(final Alert alert, final ImageView imageView, final ImageView faceImage) {
            final Pair<String, String> pair = alert.getFirstPair();
            if (pair == null)
                return;

            final String did = pair.first;
            final String filename = pair.second;
            final String path = alert.getPicPathSingle(getActivity().getApplicationContext());

            // Expired alerts first show whatever is at the local path and refresh the alert. The
            // load then uses the refreshed alert's pair and path, but still the original alert's
            // id and object.
            if (alert.isExpired()) {
                ImageLoader.displayCenterCrop(getActivity(), path, imageView, R.drawable.ic_message_pic);
                AlertRepository2.Companion.updateAlert(alert)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new BaseObserver<Alert>() {
                                    @Override
                                    public void onNext(Alert iAlert) {
                                        Pair<String, String> pair = iAlert.getFirstPair();
                                        // The refresh result is ignored if it has no pair or the
                                        // fragment is no longer attached to an activity.
                                        if (pair == null || getActivity() == null) {
                                            return;
                                        } else {
                                            final String did = pair.first;
                                            final String filename = pair.second;
                                            final String path = iAlert.getPicPathSingle(getActivity().getApplicationContext());
                                            PictureLoader pictureLoader = new PictureLoader(alert.getAlertId());
                                            pictureLoader.loadAlertImage(
                                                    getActivity().getApplicationContext(),
                                                    did,
                                                    filename,
                                                    path,
                                                    imageView,
                                                    alert,
                                                    new PictureLoader.LoadCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            // The face image is written only while the fragment
                                                            // is resumed, so late callbacks do not touch
                                                            // detached views.
                                                            if (faceImage != null
                                                                    && getActivity() != null
                                                                    && isResumed()) {
                                                                ImageLoader.displayWithOptions(
                                                                        getActivity(),
                                                                        path.replace(".png", "_all.png"),
                                                                        faceImage,
                                                                        new RequestOptions(),
                                                                        null);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure() {
                                                        }
                                                    });
                                        }
                                    }
                                });
            } else {
                PictureLoader pictureLoader = new PictureLoader(alert.getAlertId());
                pictureLoader.loadAlertImage(
                        getActivity().getApplicationContext(),
                        did,
                        filename,
                        path,
                        imageView,
                        alert,
                        new PictureLoader.LoadCallback() {
                            @Override
                            public void onSuccess() {
                                if (faceImage != null
                                        && getActivity() != null
                                        && isResumed()) {
                                    ImageLoader.displayWithOptions(
                                            getActivity(),
                                            path.replace(".png", "_all.png"),
                                            faceImage,
                                            new RequestOptions(),
                                            null);
                                }
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
            }
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the ViewHolder stored in the view's tag, so every field
            // set below must be set in each branch.
            final Alert iAlert = (Alert) getItem(section, position);

            View view = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.alert_message_item, null);
                holder.timeText = view.findViewById(R.id.messageItemTime);
                holder.messageText = view.findViewById(R.id.messageItemSmg);
                holder.nicknameText = view.findViewById(R.id.messageNickname);
                holder.alertImage = view.findViewById(R.id.messageItemAlertImg);
                holder.typeImage = view.findViewById(R.id.messageTypeAlertImg);
                ImageView choose = view.findViewById(R.id.messageImageChoose);
                holder.facesImage = view.findViewById(R.id.ivFaces);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nicknameText.setText(deviceInfo.nickName);
            holder.timeText.setText(TimeUtils.formatTime12h(iAlert.getTime()));

            // The type array holds a string resource at index 0 and a drawable at index 1.
            int[] typeSet = Alert.Companion.getTypeResources(iAlert.getAlertKind());
            holder.messageText.setText(mContext.getString(typeSet[0]));
            holder.typeImage.setImageResource(typeSet[1]);

            // Sequence 0 means unread; the item click sets it to 1, which switches both texts to
            // the read colour.
            if (iAlert.getSequence() == 0) {
                holder.messageText.setTextColor(mContext.getResources().getColor(R.color.alert_smg_unread));
                holder.nicknameText.setTextColor(mContext.getResources().getColor(R.color.alert_smg_unread));
            } else {
                holder.messageText.setTextColor(mContext.getResources().getColor(R.color.alert_time_read));
                holder.nicknameText.setTextColor(mContext.getResources().getColor(R.color.alert_time_read));
            }

            if (iAlert.hasMedia() == true) {
                final String localVideoPath = iAlert.getVideoPath(mContext);
                String localImgPath = iAlert.getPicPathSingle(mContext);
                // A video file already on disk upgrades the alert to the downloaded status in
                // memory, so a tap plays it without downloading.
                if (TextUtils.isEmpty(localVideoPath) == false
                        && new File(localVideoPath).exists()) {
                    iAlert.setStatus(Alert.Companion.statusDownloaded());
                }

                // Archived alerts hide the message text and show the composite face image next to
                // the thumbnail when the local image exists.
                if (iAlert.isArchived()) {
                    holder.messageText.setVisibility(View.GONE);
                    final String facePathAll = iAlert.getAllPicPath(mContext);

                    if (TextUtils.isEmpty(localImgPath) == false
                            && new File(localImgPath).exists()) {
                        ImageLoader.displayWithOptions(
                                getActivity(),
                                localImgPath,
                                holder.alertImage,
                                new RequestOptions().dontAnimate().dontTransform().placeholder(R.drawable.ic_message_pic),
                                null);
                        ImageLoader.displayWithOptions(
                                getActivity(),
                                facePathAll,
                                holder.facesImage,
                                new RequestOptions().dontAnimate().dontTransform().placeholder(R.drawable.ic_message_pic),
                                null);
                        holder.facesImage.setVisibility(View.VISIBLE);
                    } else {
                        // Without a local image, both views get the placeholder and the thumbnail
                        // is fetched from the server; the faces view is hidden.
                        holder.facesImage.setVisibility(View.GONE);
                        ImageLoader.displayWithOptions(
                                getActivity(),
                                R.drawable.ic_message_pic,
                                holder.alertImage,
                                new RequestOptions().dontAnimate().dontTransform(),
                                null);
                        ImageLoader.displayWithOptions(
                                getActivity(),
                                R.drawable.ic_message_pic,
                                holder.facesImage,
                                new RequestOptions().dontAnimate().dontTransform().centerInside(),
                                null);
                        loadAlertImageFromServer(iAlert, holder.alertImage, null);
                    }
                } else {
                    // Non-archived alerts with media show the message text and only the thumbnail,
                    // falling back to a server fetch when no local file exists.
                    holder.facesImage.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(localImgPath) == false
                            && new File(localImgPath).exists()) {
                        ImageLoader.displayWithOptions(
                                getActivity(),
                                localImgPath,
                                holder.alertImage,
                                new RequestOptions().dontAnimate().dontTransform().placeholder(R.drawable.ic_message_pic),
                                null);
                    } else {

                        ImageLoader.displayWithOptions(
                                getActivity(),
                                R.drawable.ic_message_pic,
                                holder.alertImage,
                                new RequestOptions().dontAnimate().dontTransform(),
                                null);
                        loadAlertImageFromServer(iAlert, holder.alertImage, null);
                    }
                }
            } else {
                // Alerts without media show the device's thumbnail resource in place of an alert
                // image.
                holder.facesImage.setVisibility(View.GONE);
                holder.messageText.setVisibility(View.VISIBLE);

                ImageLoader.displayCenterCrop(
                        getActivity(),
                        deviceInfo.getThumbnailResId(),
                        holder.alertImage,
                        R.drawable.ic_message_pic);
            }
            return view;
        }

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getCountForSection(int section) {
            return sections.get(section).alerts.size();
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, final ViewGroup parent) {
            final LinearLayout headerView;
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater)
                                parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                headerView =
                        (LinearLayout) inflater.inflate(R.layout.message_pinned_header_item, null);
            } else {
                headerView = (LinearLayout) convertView;
            }

            // The left arrow is disabled on the last loaded section only once no day is left
            // (dayPosition < 0), matching the guard in onHeaderClick.
            if (section == sections.size() - 1 && dayPosition < 0) {
                headerView.findViewById(R.id.left).setEnabled(false);
            } else {
                headerView.findViewById(R.id.left).setEnabled(true);
            }

            // Section 0 has no previous section, so its right arrow is disabled.
            if (section == 0) {
                headerView.findViewById(R.id.right).setEnabled(false);
            } else {
                headerView.findViewById(R.id.right).setEnabled(true);
            }

            TextView textView = headerView.findViewById(R.id.textItem);
            textView.setText(sections.get(section).title);

            return headerView;
        }
    }  // class end

    /**
     * New face images only trigger a redraw of the visible rows; face tags and payloads are
     * ignored.
     */
    private FaceTagCallback faceListener = new FaceTagCallback() {
        @Override
        public void onFaceImages(List<FaceImage> faceImages) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFaceTags(List<FaceTag> faceTags) {
        }

        @Override
        public void onFaceTagPayloads(List<FaceTagPayload> faceTagPayloads) {
        }
    };
}
