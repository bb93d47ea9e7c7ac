/*
 * Keeps a local database of time-lapse photos in step with the server and serves pages of it to
 * callers. loadHeader may first ask the sync manager held in cache to sync, then calls loadFooter.
 * loadFooter reads a local page and hands it to the callback; on a first load of a recent window
 * it also fetches the server list and merges it into the database through syncTimelapsedToDb. Each
 * read goes through queryTimelapse, which passes the first returned row's createTime to the sync
 * manager. deleteTimelapsed and retireOutOfDate remove photos on the server, in the database and
 * on disk.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.os.Bundle;

import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.db.TimelapsedDbManager;
import com.dorvania.yicamera.db.TimelapsedSyncManager;
import com.dorvania.yicamera.j.ProgressCallback;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.decoder.util.DateUtil;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TimelapsedManager {

    private static TimelapsedManager instance;

    private TimelapsedSyncManager cache = null;

    private TimelapsedManager() {
        cache = new TimelapsedSyncManager();
        // Runs one small query (empty user id, zero time bounds, rows 0 to 1) so that any row it
        // returns advances the sync manager's last sync time before the first real load.
        queryTimelapse("", 0, 0, 0, 1);
    }

    /**
     * Builds the instance lazily on first use; after resetInstance the next call builds a new one
     * and reruns the seeding query.
     */
    public static TimelapsedManager getInstance() {
        if (instance == null) {
            instance = new TimelapsedManager();
        }
        return instance;
    }

    /**
     * Bounds arrive in milliseconds and are divided by 1000 for the database, e.g.
     * 1,700,000,000,123 becomes 1,700,000,000, and rows are limited to the uids from
     * collectDeviceUids. Only the first item's createTime is passed on.
     */
    private List<TimelapsedPhotography> queryTimelapse(String userID, long startMillionSeconds, long endMillionSeconds, int start, int end) {
        List<TimelapsedPhotography> items = TimelapsedDbManager.getInstance().queryPhotographs(userID, startMillionSeconds / 1000, endMillionSeconds / 1000, start, end, collectDeviceUids());
        if (items != null && items.size() > 0)
            this.cache.advanceLastSyncTime(items.get(0).createTime);

        return items;
    }

    /**
     * The bounds go straight to queryTimelapse, which divides them by 1000, so callers pass the
     * same millisecond values that loadFooter receives.
     */
    private boolean syncTimelapsedToDb(long startSeconds, long endSeconds, List<TimelapsedPhotography> result) {
        AntsLog.d("TimelapsedManager", "syncTimelapsedToDb, start:" + DateUtil.formatToNormalStyle(startSeconds) + ", end:" + DateUtil.formatToNormalStyle(endSeconds) +", result:" + result.size());

        List<TimelapsedPhotography> items = queryTimelapse("", startSeconds, endSeconds,-1,-1);
        if (items != null) {
            Iterator<TimelapsedPhotography> iterator;
            boolean isExisted;
            List<TimelapsedPhotography> needAdd = new ArrayList<>();
            List<TimelapsedPhotography> needDelete = new ArrayList<>();
            List<TimelapsedPhotography> existedSize = new ArrayList<>();
            if (result.size() > 0) {
                needAdd.addAll(result);
            }

            // Each local row is matched against the server rows by id. A match copies local state
            // onto the server row, which stays in needAdd; a local row with no match goes to
            // needDelete. Example: local {A,B} and server {B,C} give needDelete {A} and needAdd
            // {B,C}, with B carrying A's neighbour's local state from the stored B.
            for (TimelapsedPhotography item : items) {
                isExisted = false;
                iterator = needAdd.iterator();
                while (iterator.hasNext()) {
                    TimelapsedPhotography source = iterator.next();
                    if (item.isSameId(source)) {
                        source.copyStateFrom(item);
                        existedSize.add(source);
                        isExisted = true;
                        break;
                    }
                }
                if (!isExisted) {
                    needDelete.add(item);
                }
            }

            AntsLog.d("TimelapsedManager", " syncToDb: "
                    + " newSize: " + result.size()
                    + " needDelete: " + needDelete.size()
                    + " needAdd: " + needAdd.size()
                    + " existedSize: " + existedSize.size());

            // Returns true whenever the server sent any rows or any local row is missing from the
            // server list, not only when contents differ; matched rows are rewritten by insertAll.
            if (needDelete.size() > 0 || needAdd.size() > 0) {
                TimelapsedDbManager.getInstance().deleteByIds(needDelete);
                TimelapsedDbManager.getInstance().insertAll(needAdd);
                return true;
            }
        }
        return false;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Empty or null input fails at once. Otherwise ids are joined with commas and the trailing
     * comma is dropped, e.g. ids 5 and 9 give "5,9". Local rows are removed only when the server
     * answers true, and that answer is passed to the caller either way.
     */
    public void deleteTimelapsed(final List<TimelapsedPhotography> photos, final ResultCallback<Boolean> callback) {
        if (photos == null || photos.size() == 0) {
            callback.onFailure();
            return;
        }

        StringBuilder ids = new StringBuilder();
        for (TimelapsedPhotography item : photos) {
            ids.append(item.photoId).append(",");
        }
        ids.deleteCharAt(ids.length() - 1);

        if (ids.length() > 0) {
            YiHttpManager.requestFlagById(ids.toString(), new Callback2<Boolean>() {
                @Override
                public void onSuccess(int code, Boolean response) {
                    if (response) {
                        TimelapsedDbManager.getInstance().deleteByIds(photos);
                    }
                    callback.onSuccess(response);
                }

                @Override
                public void onFailure(int code, Bundle msg) {
                    callback.onFailure();
                }
            });
        }
    }

    /**
     * A null or empty list falls back to the uids from collectDeviceUids; the result is whatever
     * getAlertDays returns for those uids.
     */
    public List<String> getDeviceUids(List<String> uids) {
        if (uids == null || uids.size() == 0) {
            uids = collectDeviceUids();
        }
        return TimelapsedDbManager.getInstance().getAlertDays(uids);
    }

    public List<String> collectDeviceUids() {
        List<String> uids = new ArrayList<>();
        for (DeviceInfo info : DeviceManager.getDeviceManager().getAllDevices()) {
            // && binds tighter than ||, so a device is included when it is unshared (shareStatus
            // 0) and supports time-lapse, or when it is low power whatever its other flags.
            if (info.shareStatus == 0 && info.isTimelapseSupported() || info.isLowPower) {
                uids.add(info.did);
            }
        }
        return uids;
    }

    /**
     * The local page is always delivered first, with null replaced by an empty list. A server sync
     * follows only when first is set, start is 0 or -1, both bounds are at or after getOneWeekAgo,
     * and a device is online.
     */
    public void loadFooter(final boolean first, final String userID, final long startMillionSeconds, final long endMillionSeconds, final int start, final int end, final ProgressCallback<List<TimelapsedPhotography>> callback) {
        AntsLog.d("TimelapsedManager", "getFooterRefresh, start:"+start+", end:"+end+", startMillionSeconds:" + DateUtil.formatToNormalStyle(startMillionSeconds) + ", endMillionSeconds:" + DateUtil.formatToNormalStyle(endMillionSeconds));

        List<TimelapsedPhotography> items = queryTimelapse(userID, startMillionSeconds, endMillionSeconds, start, end);
        callback.onSuccess((items == null) ? new ArrayList<TimelapsedPhotography>() : items);

        if (first) {
            if ((start == 0 || start == -1) && startMillionSeconds >= TimelapsedPhotography.getOneWeekAgo() && endMillionSeconds >= TimelapsedPhotography.getOneWeekAgo()) {
                if (DeviceManager.getDeviceManager().hasOnlineDevice()) {
                    cache.fetchAll(userID, startMillionSeconds / 1000, endMillionSeconds / 1000, null, new Callback2<List<TimelapsedPhotography>>() {
                        @Override
                        public void onSuccess(int code, List<TimelapsedPhotography> response) {
                            // onStart is called only when the merge touched the database; a fetch
                            // failure calls onFailure after onSuccess has already delivered the
                            // local page.
                            if (syncTimelapsedToDb(startMillionSeconds, endMillionSeconds, response))
                                callback.onStart();
                        }

                        @Override
                        public void onFailure(int code, Bundle msg) {
                            callback.onFailure();
                        }
                    });
                }
            }
        }
    }

    public void loadHeader(final String userID, final long startMillionSeconds, final long endMillionSeconds, final int start, final int end, final ProgressCallback<List<TimelapsedPhotography>> callback) {
        AntsLog.d("TimelapsedManager", "getHeaderRefresh, start:"+start+", end:"+end+", startMillionSeconds:" + DateUtil.formatToNormalStyle(startMillionSeconds) + ", endMillionSeconds:" + DateUtil.formatToNormalStyle(endMillionSeconds));
        // For a window ending in the future, the sync request runs before the local load. With no
        // device online, only the local load runs.
        if (System.currentTimeMillis() < endMillionSeconds) {
            if (DeviceManager.getDeviceManager().hasOnlineDevice()) {
                // If the sync request fails, loadFooter is never called, so the caller gets
                // onFailure and no local page.
                cache.requestSync(new ResultCallback<List<TimelapsedPhotography>>() {
                    @Override
                    public void onSuccess(List<TimelapsedPhotography> response) {
                        loadFooter(true, userID, startMillionSeconds, endMillionSeconds, start, end, callback);
                    }

                    @Override
                    public void onFailure() {
                        callback.onFailure();
                    }
                });
            } else {
                loadFooter(true, userID, startMillionSeconds, endMillionSeconds, start, end, callback);
            }
        } else {
            // A window that has already ended skips the sync request and goes straight to the
            // local load.
            loadFooter(true, userID, startMillionSeconds, endMillionSeconds, start, end, callback);
        }
    }

    /**
     * Resetting the sync time together with deleting every row keeps the next query from advancing
     * the sync time from photos that no longer exist.
     */
    public void clearCache() {
        if (this.cache != null) {
            this.cache.resetLastSyncTime();
        }
        TimelapsedDbManager.getInstance().deleteAll();

    }

    public void retireOutOfDate(Context context) {
        AntsLog.d("TimelapsedManager", "retireOutOfDate");
        TimelapsedDbManager.getInstance().retireOutOfDate();

        String timelapseFilePath = TimelapsedPhotography.getDirPath(context);
        File timelapseFile = new File(timelapseFilePath);
        if (timelapseFile.exists()) {
            Date nowTime = new Date();
            // listFiles returns null when the path is not a readable directory, which the next
            // check covers.
            File[] allFiles = timelapseFile.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                // delete entries whose name is no date or that are a week old or more
                for (int i = 0; i < allFiles.length; i++) {
                    Date fileDate = DateTimeUtil.parseIsoDate(allFiles[i].getName());
                    if (null == fileDate) {
                        FileUtils.deleteRecursively(allFiles[i]);
                    } else if (fileDate != null && Math.abs(nowTime.getTime() - fileDate.getTime()) >= 604800000L) {
                        FileUtils.deleteRecursively(allFiles[i]);
                    }
                }
            }
        }
    }
}
