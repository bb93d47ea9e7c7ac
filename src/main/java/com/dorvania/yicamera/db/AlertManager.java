/*
 * Coordinates the local alert database with one or two cloud alert stores: yiStore for version 0
 * alerts and, only in client mode 2, miStore for version 1 alerts. Reads go through queryAlerts,
 * which filters by device, type and time in AlertDbManager and then hands the first row's time to
 * the matching store via updateLastTime. Page loads answer from the database first, then sync or
 * load from the server, reconcile the rows and signal the caller again. Each two-store flow tracks
 * progress in a shared two-slot int array, where index 0 is the mi store and index 1 the yi store.
 * Deletion pushes alerts through pushAlerts before removing them locally, and a lazily created
 * singleton holds the stores until reset.
 */
package com.dorvania.yicamera.db;

import android.content.Context;
import android.os.Bundle;

import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.alert.AlertRepository2;
import com.dorvania.yicamera.alertsupport.VideoDownloadTask2;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.j.ProgressCallback;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.CloudApi;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtils;
import com.decoder.util.DateUtil;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AlertManager {
    /**
     * Single shared instance, built on the first getInstance call and cleared by reset.
     */
    private static AlertManager instance;
    /**
     * Store for version 0 alerts; the constructor always creates it.
     */
    private AlertSyncManager yiStore;
    /**
     * Store for version 1 alerts; stays null unless HttpClientFactory.getMode() returns 2 at
     * construction, so every use checks for null.
     */
    private AlertSyncManager miStore;

    /**
     * Returns the first alert whose version equals type, or null; queryAlerts uses it on
     * mixed-version results to find each store's first row.
     */
    private AlertInfo findAlertByType(List<AlertInfo> alerts, int type) {
        for (AlertInfo alert : alerts) {
            if (((AlertInfo) alert).version == type) {
                return alert;
            }
        }

        return null;
    }

    /**
     * Collects the did of each device that is a favorite or owned and is not isMj1; queryAlerts
     * passes this list so database reads are limited to those devices.
     */
    private List<String> getOnlineDeviceIds() {
        List<String> onlineDeviceIds = new ArrayList();
        Iterator iterator = DeviceManager.getDeviceManager().getAllDevices().iterator();

        while(iterator.hasNext()) {
            DeviceInfo device = (DeviceInfo)iterator.next();
            if ((device.isFavorite || device.isOwnerDevice()) && !device.isMj1()) {
                onlineDeviceIds.add(device.did);
            }
        }

        return onlineDeviceIds;
    }

    /**
     * Looks up alert data for the given uids and types, expanding a list that contains -1 into
     * every known type; blockingGet makes the calling thread wait for the repository result.
     */
    public List<String> getAlertTexts(List<String> uids, List<Integer> alertTypes) {
        if (alertTypes != null && alertTypes.contains(-1)) {
            alertTypes = this.getAllAlertTypes();
        }

        // The boxed type list is copied into an int array because the repository call takes int[].
        int[] types = new int[((List)alertTypes).size()];

        for(int i = 0; i < ((List)alertTypes).size(); ++i) {
            types[i] = (Integer)((List)alertTypes).get(i);
        }

        return (List) AlertRepository2.Companion.queryAlertDeviceUids(uids.toArray(new String[0]), types).blockingGet();
    }

    /**
     * Returns the 28 fixed type codes that -1 stands for in getAlertTexts and queryAlerts; 25 and
     * 26 are not among them.
     */
    private List<Integer> getAllAlertTypes() {
        ArrayList alertTypes = new ArrayList();
        alertTypes.add(1);
        alertTypes.add(2);
        alertTypes.add(3);
        alertTypes.add(4);
        alertTypes.add(5);
        alertTypes.add(6);
        alertTypes.add(7);
        alertTypes.add(8);
        alertTypes.add(9);
        alertTypes.add(10);
        alertTypes.add(11);
        alertTypes.add(12);
        alertTypes.add(14);
        alertTypes.add(13);
        alertTypes.add(15);
        alertTypes.add(16);
        alertTypes.add(17);
        alertTypes.add(18);
        alertTypes.add(20);
        alertTypes.add(19);
        alertTypes.add(21);
        alertTypes.add(22);
        alertTypes.add(24);
        alertTypes.add(23);
        alertTypes.add(27);
        alertTypes.add(28);
        alertTypes.add(29);
        alertTypes.add(30);
        return alertTypes;
    }

    /**
     * Refreshes a stored alert from the cloud copy found by updateVideoUrl: fields are copied onto
     * the caller's alert object, the row is rewritten in the database, and the caller gets true; a
     * null match gives false, and a failure is passed on.
     */
    public void updateAlertInfo(String did, final AlertInfo alert, final ResultCallback<Boolean> resultCallback) {
        this.updateVideoUrl(did, alert, new ResultCallback<AlertInfo>() {
            public void onSuccess(AlertInfo latest) {
                if(latest != null) {
                    // Only these six fields are taken from the server copy; every other field of
                    // the local alert keeps its value.
                    alert.lastPushTime = latest.lastPushTime;
                    alert.imageUrl = latest.imageUrl;
                    alert.durationMillis = latest.durationMillis;
                    alert.videoUrl = latest.videoUrl;
                    alert.secondaryImageUrl = latest.secondaryImageUrl;
                    alert.remark = latest.remark;
                    AlertDbManager.getInstance().updateAlertInfo(alert);
                    resultCallback.onSuccess(true);
                } else {
                    resultCallback.onSuccess(false);
                }

            }

            public void onFailure() {
                resultCallback.onFailure();
            }
        });
    }

    /**
     * Picks the client by the alert's version, where 1 selects the true client, and asks for
     * alerts in a ten-second window around alert.time converted from milliseconds to seconds; for
     * a time of 1,000,000,000 ms the query spans 999,995 to 1,000,005 s.
     */
    public void updateVideoUrl(String did, final AlertInfo alert, final ResultCallback<AlertInfo> resultCallback) {
        AntsLog.d("AlertManager", "updateVideoUrl");
        CloudApi cloudApi = HttpClientFactory.getClient(alert.version == 1);
        long time = alert.time;
        // look for the same alert within five seconds around its time
        cloudApi.queryAlertsByPage(did, (time - 5000L) / 1000L, (time + 5000L) / 1000L, 100, new Callback2<List<AlertInfo>>() {
            @Override
            public void onSuccess(int rid, List<AlertInfo> alerts) {
                // The first server alert that isSameAlert accepts is returned; a null or empty
                // list, or one with no match, ends in onFailure.
                if(alerts != null && alerts.size() > 0) {
                    for(int i = 0; i < alerts.size(); ++i) {
                        if(alert.isSameAlert((AlertInfo)alerts.get(i))) {
                            resultCallback.onSuccess(alerts.get(i));
                            return;
                        }
                    }
                }

                resultCallback.onFailure();
            }

            @Override
            public void onFailure(int rid, Bundle bundle) {
                resultCallback.onFailure();
            }
        });
    }

    /**
     * Creates yiStore and seeds its last time through queryAlerts, whose non-empty result calls
     * updateLastTime; miStore is created and seeded the same way only in mode 2.
     */
    private AlertManager() {
        this.yiStore = null;
        this.miStore = null;
        this.yiStore = new AlertSyncManager(false);
        // Version 0, no type filter, start 0 and end 1: only the side effect on yiStore matters,
        // and the returned list is dropped.
        queryAlerts(0, "", (List<Integer>)null, 0L, 0L, 0, 1);

        // The mode is checked only here, so a later mode change takes effect only after reset and
        // a new getInstance.
        if (HttpClientFactory.getMode() == 2) {
            miStore = new AlertSyncManager(true);
            queryAlerts(1, "", (List<Integer>)null, 0L, 0L, 0, 1);
        }
    }

    /**
     * Lazily builds the singleton on the first call; the constructor reads the database, so that
     * call carries the work.
     */
    public static AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }

        return instance;
    }

    /**
     * Drops the singleton so the next getInstance builds fresh stores and reseeds them; release
     * does not do this.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Marks the alert with pushStatus 2 before starting the task, then passes VideoDownloadTask2
     * the source videoUrl and the local video path as its execute arguments.
     */
    public void downloadAlertVideo(final BaseActivity activity, final AlertInfo alert, final VideoDownloadTask2.DownloadCallback callback) {
        alert.pushStatus = 2;
        String path = alert.getVideoPath(activity);
        String[] urls = new String[]{alert.videoUrl, path};
        VideoDownloadTask2 task = new VideoDownloadTask2(alert, activity, callback);
        task.execute(urls);
    }

    /**
     * Deletes everything inside the storage directory but keeps the directory itself; listFiles
     * returns null on an I/O error, and then nothing is deleted.
     */
    public void clearCache(Context context) {
        File file = new File(FileUtils.getStorageDir(context));
        if (file.exists() && file.isDirectory()) {
            File[] fileArray = file.listFiles();
            if (fileArray == null) {
                return;
            }

            for (File subDir : fileArray) {
                FileUtils.deleteRecursively(subDir);
            }
        }
    }

    /**
     * Removes repository alerts older than AlertInfo.getWeekAgoMillis, then prunes the cache root,
     * whose subdirectories are expected to be named by ISO dates.
     */
    public void retireOutOfDate(Context context) {
        AntsLog.d("AlertManager", "retireOutOfDate");
        AlertRepository2.Companion.deleteAlertsBefore(AlertInfo.getWeekAgoMillis());
        String alertRootPath = AlertInfo.getCacheRoot(context);
        File alertDir = new File(alertRootPath);
        if(alertDir.exists()) {
            Date now = new Date();
            File[] dateDirs = alertDir.listFiles();
            if(dateDirs != null && dateDirs.length > 0) {
                for(int i = 0; i < dateDirs.length; ++i)  {
                    // Names that do not parse as a date are deleted outright; parsed ones go when
                    // they are at least 604800000 ms, seven days, from now in either direction
                    // because of Math.abs, so a folder dated eight days ago is 691,200,000 ms away
                    // and is deleted.
                    Date date = TimeUtils.parseIsoDate(dateDirs[i].getName());
                    if(date == null) {
                        FileUtils.deleteRecursively(dateDirs[i]);
                    } else if(date != null && Math.abs(now.getTime() - date.getTime()) >= 604800000L) {
                        FileUtils.deleteRecursively(dateDirs[i]);
                    }
                }
            }

        }
    }

    // result states: 0 pending, 1 failed or not needed, 2 succeeded
    private void notifyResult(int camResult, int mobResult, List<AlertInfo> result, ResultCallback<List<AlertInfo>> resultCallback) {
        // Reports nothing until both slots are above 0, then fails only when both are 1: (2,1)
        // succeeds with whatever result holds, and (1,1) fails, including when neither store was
        // started.
        if(camResult > 0 && mobResult > 0) {
            if(camResult == 1 && mobResult == 1) {
                resultCallback.onFailure();
            } else {
                resultCallback.onSuccess(result);
            }
        }

    }

    /**
     * When endMillionSeconds is still in the future, syncs the mi and yi stores first and calls
     * getFooterRefresh with needSync true once both slots leave 0; otherwise it goes straight to
     * getFooterRefresh.
     */
    public void getHeaderRefresh(final String uid, final String deviceUid, final List<Integer> types, final long startMillionSeconds, final long endMillionSeconds, final int start, final int end, final ProgressCallback<List<AlertInfo>> callback) {
        AntsLog.d("AlertManager", "getHeaderRefresh, start:" + start + ", end:" + end + ", startMillionSeconds:" + DateUtil.formatToNormalStyle(startMillionSeconds) + ", endMillionSeconds:" + DateUtil.formatToNormalStyle(endMillionSeconds));
        if(System.currentTimeMillis() < endMillionSeconds) {
            // Both slots start at 1 so a store that is not synced counts as done; slot 0 is mi,
            // slot 1 is yi.
            final int[] callbackResult = new int[]{1, 1};
            if(this.miStore != null) {
                callbackResult[0] = 0;
                this.miStore.sync(uid, new ResultCallback<List<AlertInfo>>() {
                    public void onSuccess(List<AlertInfo> result) {
                        // Whichever sync finishes second sees both slots above 0 and starts the
                        // footer refresh, and a failed sync counts as finished.
                        callbackResult[0] = 2;
                        if(callbackResult[0] > 0 && callbackResult[1] > 0) {
                            AlertManager.this.getFooterRefresh(uid, true, deviceUid, types, startMillionSeconds, endMillionSeconds, start, end, callback);
                        }

                    }

                    public void onFailure() {
                        callbackResult[0] = 1;
                        if(callbackResult[0] > 0 && callbackResult[1] > 0) {
                            AlertManager.this.getFooterRefresh(uid, true, deviceUid, types, startMillionSeconds, endMillionSeconds, start, end, callback);
                        }

                    }
                });
            }

            // The yi store is used only outside China, or in China when DeviceManager reports an
            // online normal device; getFooterRefresh, getDeltaRefresh and fetchAndCache apply the
            // same rule.
            if(!RegionManager.isChina() || RegionManager.isChina() && DeviceManager.getDeviceManager().hasOnlineNormalDevice()) {
                callbackResult[1] = 0;
                this.yiStore.sync(uid, new ResultCallback<List<AlertInfo>>() {
                    public void onSuccess(List<AlertInfo> result) {
                        callbackResult[1] = 2;
                        if(callbackResult[0] > 0 && callbackResult[1] > 0) {
                            AlertManager.this.getFooterRefresh(uid, true, deviceUid, types, startMillionSeconds, endMillionSeconds, start, end, callback);
                        }

                    }

                    public void onFailure() {
                        callbackResult[1] = 1;
                        if(callbackResult[0] > 0 && callbackResult[1] > 0) {
                            AlertManager.this.getFooterRefresh(uid, true, deviceUid, types, startMillionSeconds, endMillionSeconds, start, end, callback);
                        }

                    }
                });
            }

            // Covers the case where neither sync was started: both slots are still 1, so the
            // footer refresh runs at once.
            if(callbackResult[0] > 0 && callbackResult[1] > 0) {
                this.getFooterRefresh(uid, true, deviceUid, types, startMillionSeconds, endMillionSeconds, start, end, callback);
            }
        } else {
            // A range that has already ended skips the store sync, but getFooterRefresh may still
            // load from the server when the range lies within the last week.
            this.getFooterRefresh(uid, true, deviceUid, types, startMillionSeconds, endMillionSeconds, start, end, callback);
        }

    }

    /**
     * Delivers the database page to callback.onSuccess at once, with an empty list in place of
     * null, then reconciles each store against the server for a recent first page, calling
     * callback.onStart once both loads end and at least one changed the database.
     */
    public void getFooterRefresh(final String uid, final boolean needSync, String deviceUid, List<Integer> types, final long startMillionSeconds, final long endMillionSeconds, int start, final int end, final ProgressCallback<List<AlertInfo>> callback) {
        AntsLog.d("AlertManager", "getFooterRefresh, start:" + start + ", end:" + end + ", startMillionSeconds:" + DateUtil.formatToNormalStyle(startMillionSeconds) + ", endMillionSeconds:" + DateUtil.formatToNormalStyle(endMillionSeconds));
        List<AlertInfo> alerts = this.queryAlerts(-1, deviceUid, types, startMillionSeconds, endMillionSeconds, start, end);
        callback.onSuccess(alerts != null?alerts:new ArrayList());
        // Only start 0 or -1 with both bounds no older than getWeekAgoMillis starts the server
        // load; later pages and older ranges are answered from the database alone.
        if(needSync && (start == 0 || start == -1) && startMillionSeconds >= AlertInfo.getWeekAgoMillis() && endMillionSeconds >= AlertInfo.getWeekAgoMillis()) {
            final int[] callbackResult = new int[]{1, 1};
            if(this.miStore != null) {
                callbackResult[0] = 0;
                // Milliseconds are divided by 1000 for the server, dropping the remainder, so
                // 12,345,678 ms becomes 12,345 s.
                this.miStore.loadFromServer(uid, startMillionSeconds / 1000L, endMillionSeconds / 1000L, (List)null, new Callback2<List<AlertInfo>>() {
                    @Override
                    public void onSuccess(int rid, List<AlertInfo> alerts) {
                        // Slot 0 becomes 2 only if syncMiAlerts changed rows; an unchanged result
                        // counts the same as a failure.
                        if(AlertManager.this.syncMiAlerts(startMillionSeconds, endMillionSeconds, alerts)) {
                            callbackResult[0] = 2;
                        } else {
                            callbackResult[0] = 1;
                        }

                        // onStart needs both slots finished and at least one of them at 2, so a
                        // pass that changed nothing stays silent.
                        if(callbackResult[0] > 0 && callbackResult[1] > 0 && (callbackResult[0] == 2 || callbackResult[1] == 2)) {
                            callback.onStart();
                        }

                    }

                    @Override
                    public void onFailure(int rid, Bundle bundle) {
                        // A failed load counts as finished without changes.
                        callbackResult[0] = 1;
                        if(callbackResult[0] > 0 && callbackResult[1] > 0 && (callbackResult[0] == 2 || callbackResult[1] == 2)) {
                            callback.onStart();
                        }

                    }
                });
            }

            if(!RegionManager.isChina() || RegionManager.isChina() && DeviceManager.getDeviceManager().hasOnlineNormalDevice()) {
                callbackResult[1] = 0;
                // The yi store uses loadDeleteFromServer with syncYiAlerts, unlike the mi store's
                // loadFromServer with syncMiAlerts.
                this.yiStore.loadDeleteFromServer(uid, startMillionSeconds / 1000L, endMillionSeconds / 1000L, (List)null, new Callback2<List<AlertInfo>>() {
                    @Override
                    public void onSuccess(int rid, List<AlertInfo> alerts) {
                        if(AlertManager.this.syncYiAlerts(startMillionSeconds, endMillionSeconds, alerts)) {
                            callbackResult[1] = 2;
                        } else {
                            callbackResult[1] = 1;
                        }

                        if(callbackResult[0] > 0 && callbackResult[1] > 0 && (callbackResult[0] == 2 || callbackResult[1] == 2)) {
                            callback.onStart();
                        }

                    }

                    @Override
                    public void onFailure(int rid, Bundle bundle) {
                        callbackResult[1] = 1;
                        if(callbackResult[0] > 0 && callbackResult[1] > 0 && (callbackResult[0] == 2 || callbackResult[1] == 2)) {
                            callback.onStart();
                        }

                    }
                });
            }
        }

    }

    // local alerts that appear in the server result are removed
    private boolean syncYiAlerts(long startMillionSeconds, long endMillionSeconds, List<AlertInfo> result) {
        AntsLog.d("AlertManager", "syncYiAlertToDb, start:" + DateUtil.formatToNormalStyle(startMillionSeconds) + ", end:" + DateUtil.formatToNormalStyle(endMillionSeconds) + ", result:" + result.size());
        List alerts;
        // Reads the version 0 rows in the window with start and end -1, and returns true only when
        // at least one row was deleted; a null query result or no match gives false, and each
        // local row is compared with every server row.
        if((alerts = this.queryAlerts(0, "", (List<Integer>)null, startMillionSeconds, endMillionSeconds, -1, -1)) != null) {
            List<String> needDeleteAlerts = new ArrayList();
            Iterator oldIterator = alerts.iterator();

            while(oldIterator.hasNext()) {
                AlertInfo alertInfo = (AlertInfo)oldIterator.next();
                boolean isExist = false;
                Iterator newIterator = result.iterator();

                while(newIterator.hasNext()) {
                    AlertInfo alert = (AlertInfo)newIterator.next();
                    if(alertInfo.isSameAlert(alert)) {
                        isExist = true;
                        break;
                    }
                }

                if(isExist) {
                    // Example: local rows A and B against server rows B and C delete only B and
                    // return true.
                    needDeleteAlerts.add(alertInfo.alertId);
                }
            }

            AntsLog.d("AlertManager", "syncYiAlertToDb, old size:" + alerts.size() + ", new size:" + result.size() + ", needDelete size:" + needDeleteAlerts.size());
            if(needDeleteAlerts.size() > 0) {
                AlertDbManager.getInstance().deleteAlertInfo(needDeleteAlerts);
                return true;
            }
        }

        return false;
    }

    // makes the local alerts match the server result: drops missing ones, adds new ones
    private boolean syncMiAlerts(long startMillionSeconds, long endMillionSeconds, List<AlertInfo> result) {
        AntsLog.d("AlertManager", "syncMiAlertToDb, start:" + DateUtil.formatToNormalStyle(startMillionSeconds) + ", end:" + DateUtil.formatToNormalStyle(endMillionSeconds) + ", result:" + result.size());
        List alerts;
        // Reads the version 1 rows in the window, then makes two passes: local rows with no
        // isSameAlert partner in result are marked for deletion, and server rows with no local
        // partner are marked for adding.
        if((alerts = this.queryAlerts(1, "", (List<Integer>)null, startMillionSeconds, endMillionSeconds, -1, -1)) != null) {
            List<String> needDeleteAlerts = new ArrayList();
            List<AlertInfo> needAddAlerts = new ArrayList();
            Iterator outerIterator = alerts.iterator();

            while(outerIterator.hasNext()) {
                AlertInfo alertInfo = (AlertInfo)outerIterator.next();
                boolean isExist = false;
                Iterator innerIterator = result.iterator();

                while(innerIterator.hasNext()) {
                    AlertInfo alert = (AlertInfo)innerIterator.next();
                    if(alertInfo.isSameAlert(alert)) {
                        isExist = true;
                        break;
                    }
                }

                if(!isExist) {
                    needDeleteAlerts.add(alertInfo.alertId);
                }
            }

            // Example: local A and B against server B and C delete A, add C and return true, while
            // identical lists touch nothing and return false.
            outerIterator = result.iterator();

            while(outerIterator.hasNext()) {
                AlertInfo alertInfo = (AlertInfo)outerIterator.next();
                boolean isExist = false;
                Iterator innerIterator = alerts.iterator();

                while(innerIterator.hasNext()) {
                    AlertInfo alert = (AlertInfo)innerIterator.next();
                    if(alertInfo.isSameAlert(alert)) {
                        isExist = true;
                        break;
                    }
                }

                if(!isExist) {
                    needAddAlerts.add(alertInfo);
                }
            }

            AntsLog.d("AlertManager", "syncMiAlertToDb, old size:" + alerts.size() + ", new size:" + result.size() + ", needDelete size:" + needDeleteAlerts.size() + ", needAdd size:" + needAddAlerts.size());
            // Deletes run before adds, and true is returned when either list is non-empty.
            if(needDeleteAlerts.size() > 0 || needAddAlerts.size() > 0) {
                if(needDeleteAlerts.size() > 0) {
                    AlertDbManager.getInstance().deleteAlertInfo(needDeleteAlerts);
                }

                if(needAddAlerts.size() > 0) {
                    AlertDbManager.getInstance().addAlertInfoList(needAddAlerts);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Splits the alerts by version and pushes them through pushAlerts, deleting local rows only
     * after a push reports true; alertIds holds every given alert, including versions other than 0
     * and 1, and a null or empty list fails at once.
     */
    public void deleteAlerts(String uid, List<AlertInfo> alertList, final ResultCallback<Boolean> callback) {
        if (alertList != null && alertList.size() != 0) {
            final List<String> alertIds = new ArrayList();
            List<AlertInfo> yiAlerts = new ArrayList();
            final List<AlertInfo> miAlerts = new ArrayList();
            Iterator iterator = alertList.iterator();

            while (iterator.hasNext()) {
                AlertInfo alertInfo = (AlertInfo) iterator.next();
                alertIds.add(alertInfo.alertId);
                if (alertInfo.version == 0) {
                    yiAlerts.add(alertInfo);
                } else if (alertInfo.version == 1) {
                    miAlerts.add(alertInfo);
                }
            }

            // In mode 2 the version 0 push goes first and CloudAddCallback chains the version 1
            // push; with only version 1 alerts a single push is made, and with neither the caller
            // gets true and nothing is deleted.
            if (HttpClientFactory.getMode() == 2) {
                if (yiAlerts.size() > 0) {
                    // CloudAddCallback receives miAlerts, uid and alertIds so it can run the
                    // second push and the local delete.
                    HttpClientFactory.getClient(false).pushAlerts(uid, yiAlerts, new CloudAddCallback(this, miAlerts, uid, alertIds, callback));
                } else if (miAlerts.size() > 0) {
                    HttpClientFactory.getClient(true).pushAlerts(uid, miAlerts, new Callback2<Boolean>() {
                        @Override
                        public void onSuccess(int rid, Boolean result) {
                            // The result flag decides local deletion, but the caller receives it
                            // either way.
                            if (result) {
                                AlertDbManager.getInstance().deleteAlertInfo(alertIds);
                            }

                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(int rid, Bundle bundle) {
                            callback.onFailure();
                        }
                    });
                } else {
                    callback.onSuccess(true);
                }
            } else if (yiAlerts.size() > 0) {
                // Outside mode 2 only version 0 alerts are pushed, and if there are none the
                // caller gets true with nothing deleted.
                HttpClientFactory.getClient(false).pushAlerts(uid, yiAlerts, new Callback2<Boolean>() {
                    @Override
                    public void onSuccess(int rid, Boolean result) {
                        if (result) {
                            AlertDbManager.getInstance().deleteAlertInfo(alertIds);
                        }

                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFailure(int rid, Bundle bundle) {
                        callback.onFailure();
                    }
                });
            } else {
                callback.onSuccess(true);
            }

        } else {
            callback.onFailure();
        }
    }

    /**
     * Reads a page from AlertDbManager for the given version, device, types and window, limited to
     * getOnlineDeviceIds, with -1 in types meaning every type. A non-empty result passes its first
     * row's time to the matching store; version -1, as getFooterRefresh passes, falls to the last
     * branch, where each store gets the first row of its own version.
     */
    private List<AlertInfo> queryAlerts(int version, String deviceUid, List<Integer> types, long startMillionSeconds, long endMillionSeconds, int start, int end) {
        List<AlertInfo> result = AlertDbManager.getInstance().getAlertInfo(version, deviceUid, types != null && types.contains(-1)?this.getAllAlertTypes():types, startMillionSeconds, endMillionSeconds, start, end, this.getOnlineDeviceIds());
        if (result != null && result.size() > 0) {
            if (version == 0) {
                // Version 0 results feed only yiStore, and version 1 results feed miStore when it
                // exists.
                this.yiStore.updateLastTime(result.get(0).time);
            } else if (version == 1) {
                if (this.miStore != null) {
                    this.miStore.updateLastTime(result.get(0).time);
                }
            } else {
                AlertInfo yiAlert = this.findAlertByType(result, 0);
                if (yiAlert != null) {
                    this.yiStore.updateLastTime(yiAlert.time);
                }

                if (this.miStore != null) {
                    AlertInfo miAlert = this.findAlertByType(result, 1);
                    if (miAlert != null) {
                        this.miStore.updateLastTime(miAlert.time);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Resets both stores' last times and empties the repository and the database; the singleton
     * and its stores stay in place.
     */
    public void release() {
        if (this.yiStore != null) {
            this.yiStore.resetLastTime();
        }

        if (this.miStore != null) {
            this.miStore.resetLastTime();
        }

        AlertRepository2.Companion.clearAlerts();
        AlertDbManager.getInstance().removeAllAlertInfo();
    }

    /**
     * Syncs each available store and gathers the new alerts into one list, reporting through
     * notifyResult once both slots are set.
     */
    public void getDeltaRefresh(String uid, final ResultCallback<List<AlertInfo>> resultCallback) {
        AntsLog.d("AlertManager", "getDeltaRefresh");
        final List<AlertInfo> result = new ArrayList();
        final int[] callbackFlag = new int[]{1, 1};
        ResultCallback callback;
        if(this.miStore != null) {
            callbackFlag[0] = 0;
            callback = new ResultCallback<List<AlertInfo>>() {
                public void onSuccess(List<AlertInfo> alertInfos) {
                    callbackFlag[0] = 2;
                    // Both callbacks append to the same result list, so the caller gets mi and yi
                    // alerts together.
                    result.addAll(alertInfos);
                    // New alerts trigger a one-row query so that queryAlerts moves the mi store's
                    // last time forward.
                    if(alertInfos.size() > 0) {
                        AlertManager.this.queryAlerts(1, "", (List<Integer>)null, 0L, 0L, 0, 1);
                    }

                    AlertManager.this.notifyResult(callbackFlag[0], callbackFlag[1], result, resultCallback);
                }

                public void onFailure() {
                    callbackFlag[0] = 1;
                    AlertManager.this.notifyResult(callbackFlag[0], callbackFlag[1], result, resultCallback);
                }
            };
            this.miStore.sync(uid, callback);
        }

        if(!RegionManager.isChina() || RegionManager.isChina() && DeviceManager.getDeviceManager().hasOnlineNormalDevice()) {
            callbackFlag[1] = 0;
            callback = new ResultCallback<List<AlertInfo>>() {
                public void onSuccess(List<AlertInfo> alertInfos) {
                    callbackFlag[1] = 2;
                    result.addAll(alertInfos);
                    if(alertInfos.size() > 0) {
                        AlertManager.this.queryAlerts(0, "", (List<Integer>)null, 0L, 0L, 0, 1);
                    }

                    AlertManager.this.notifyResult(callbackFlag[0], callbackFlag[1], result, resultCallback);
                }

                public void onFailure() {
                    callbackFlag[1] = 1;
                    AlertManager.this.notifyResult(callbackFlag[0], callbackFlag[1], result, resultCallback);
                }
            };
            this.yiStore.sync(uid, callback);
        }

        // If neither store was started, both flags remain 1 and this call reports failure.
        this.notifyResult(callbackFlag[0], callbackFlag[1], result, resultCallback);
    }

    /**
     * Asks the yi store for the window, converted to seconds, and removes the returned alerts from
     * the repository by uid; a failure is ignored.
     */
    public void fetchAndCache(String uid, long startMillionSeconds, long endMillionSeconds, ProgressCallback<List<AlertInfo>> callback) {
        if(!RegionManager.isChina() || RegionManager.isChina() && DeviceManager.getDeviceManager().hasOnlineNormalDevice()) {
            this.yiStore.loadDeleteFromServer(uid, startMillionSeconds / 1000L, endMillionSeconds / 1000L, (List)null, new Callback2<List<AlertInfo>>() {
                @Override
                public void onSuccess(int rid, List<AlertInfo> alerts) {
                    // Null or empty server lists skip the repository call.
                    if(alerts != null && alerts.size() > 0) {
                        AlertRepository2.Companion.deleteAlertsByUid(alerts);
                    }

                }

                @Override
                public void onFailure(int rid, Bundle bundle) {
                }
            });
        }

    }
}
