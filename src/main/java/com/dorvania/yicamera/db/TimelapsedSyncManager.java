/*
 * Pulls new time-lapse photos from the server in pages and stores them through
 * TimelapsedDbManager, merging overlapping requests into one sync. requestSync queues a callback
 * and, when idle or after a failure, starts fetchDelta over the window from just after
 * lastSyncTime to now; pages are requested while moving endTime downward until an empty page
 * arrives, then the gathered photos are saved and every queued callback receives them. callbacks,
 * syncState and the gathered photos are shared between callers and network callbacks and are
 * guarded by lock. fetchAll is a separate recursive pager that returns all results for one uid
 * without writing to the database.
 */
package com.dorvania.yicamera.db;

import android.os.Bundle;

import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.YiHttpManager;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.j.ResultCallback;
import com.decoder.util.DateUtil;
import com.syvolin.base.http.Response;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class TimelapsedSyncManager {

    /**
     * Current request window in seconds; endTime moves downward as pages arrive.
     */
    private long startTime;
    private long endTime;
    private String tag = "TimelapsedSyncFromServer";

    /**
     * Callers waiting on the running sync; each is answered once, then the list is cleared.
     */
    private List<ResultCallback<List<TimelapsedPhotography>>> callbacks;

    /**
     * Photos gathered across pages of the current sync; kept after a failure, so a retry continues
     * with them.
     */
    private List<TimelapsedPhotography> newPhotos;

    // 0: idle, 1: syncing, -1: last sync failed
    private int syncState = 0;

    /**
     * Seconds, starting one week back; only resetLastSyncTime and advanceLastSyncTime change it,
     * fetchDelta does not.
     */
    private long lastSyncTime = TimelapsedPhotography.getOneWeekAgo() / 1000;

    private final Object lock = new Object();

    public void resetLastSyncTime(){
        lastSyncTime = TimelapsedPhotography.getOneWeekAgo() / 1000;
    }

    private void fetchDelta() {
        AntsLog.d(tag, "loadFromServerToCache"
                + ", start:" + DateUtil.formatToNormalStyle(startTime * 1000)
                + ", end:" + DateUtil.formatToNormalStyle(endTime * 1000));

        // Empty uid and fixed paging arguments; each success either requests the next page or
        // finishes the sync.
        YiHttpManager.queryTimelapsePhotos("", startTime, endTime, "4,5", 0, 100, new Callback2<List<TimelapsedPhotography>>() {
            @Override
            public void onFailure(int resultCode, Bundle bundle) {
                List<ResultCallback<List<TimelapsedPhotography>>> callbacksCache = new ArrayList<>();
                synchronized (lock) {
                    // Callbacks are copied and cleared under the lock, then called after it is
                    // released, so callback code never runs while holding it.
                    callbacksCache.addAll(callbacks);
                    callbacks.clear();
                    syncState = -1;
                }
                for (int i = 0; i < callbacksCache.size(); i++) {
                    callbacksCache.get(i).onFailure();
                }

            }

            @Override
            public void onSuccess(int resultCode, List<TimelapsedPhotography> list) {
                for (TimelapsedPhotography t : list) {
                    AntsLog.d(tag, t.toString());
                }
                if (list.size() > 0) {
                    newPhotos.addAll(list);
                    // The next page ends one second before the last item returned: a createTime of
                    // 900 makes endTime 899. The loop ends only on an empty page.
                    endTime = list.get(list.size() - 1).createTime - 1;
                    fetchDelta();
                } else {
                    AntsLog.d(tag, "loadFromServerToCache"
                            + ", delta increase:" + newPhotos.size()
                            + ", valid delta increase:" + newPhotos.size());

                    if (newPhotos.size() > 0) {
                        TimelapsedDbManager.getInstance().insertAll(newPhotos);
                    }

                    List<ResultCallback<List<TimelapsedPhotography>>> callbacksCache = new ArrayList<>();
                    List<TimelapsedPhotography> photos;
                    synchronized (lock) {
                        callbacksCache.addAll(callbacks);
                        callbacks.clear();
                        syncState = 0;
                        photos = new ArrayList<>(newPhotos);
                        newPhotos.clear();
                    }
                    for (ResultCallback<List<TimelapsedPhotography>> callback : callbacksCache) {
                        callback.onSuccess(photos);
                    }
                }

            }
        });
    }

    /**
     * Only moves forward: with lastSyncTime 500, newTime 400 leaves it at 500.
     */
    public void advanceLastSyncTime(long newTime) {
        if (lastSyncTime < newTime) {
            lastSyncTime = newTime;
        }
    }

    public TimelapsedSyncManager() {
        callbacks = new ArrayList<>();
        newPhotos = new ArrayList<>();
    }

    /**
     * A callback added while syncState is 1 just waits for the running sync. From idle the window
     * starts one past lastSyncTime (1000 gives 1001) and ends now; after a failure the retry keeps
     * the previous startTime and the endTime reached so far.
     */
    public void requestSync(ResultCallback<List<TimelapsedPhotography>> callback) {
        synchronized (lock) {
            callbacks.add(callback);
            if (syncState == -1) {
                syncState = 1;
                fetchDelta();
            } else if (syncState == 0) {
                syncState = 1;
                startTime = lastSyncTime + 1;
                endTime = System.currentTimeMillis() / 1000;
                fetchDelta();
            }
        }
    }

    /**
     * Collects every page into last (or a new list) by recursing while a page holds exactly 100
     * items, each time ending one second before item 99's createTime, e.g. 5000 gives 4999. A
     * failure reports -10002 with a null bundle and drops the gathered results.
     */
    public void fetchAll(String uid, final long startTime, final long endTime, List<TimelapsedPhotography> last,
                         final Callback2<List<TimelapsedPhotography>> callback) {
        final List<TimelapsedPhotography> result = last == null ? new ArrayList<TimelapsedPhotography>() : last;

        YiHttpManager.queryTimelapsePhotos(uid, startTime, endTime, "4,5", 0, 100, new Callback2<List<TimelapsedPhotography>>() {
            @Override
            public void onSuccess(int resultCode, List<TimelapsedPhotography> list) {
                result.addAll(list);
                if (list.size() == 100) {
                    long lastTime = list.get(99).createTime - 1;
                    fetchAll(uid, startTime, lastTime, result, callback);
                } else {
                    AntsLog.d(tag, "loadFromServerOnce"
                            + ", increase:" + result.size()
                            + ", valid increase:" + result.size());
                    callback.onSuccess(Response.getSuccessCode(), result);
                }
            }

            @Override
            public void onFailure(int resultCode, Bundle bundle) {
                callback.onFailure(-10002, null);
            }
        });
    }
}
