/*
 * Pulls alerts from the server into the local alert database for one source, chosen by isMiSource,
 * and hands the stored alerts to every caller that is waiting. sync queues a callback and, if no
 * load is running, starts loadFromServerToCache. That method requests a page of up to 100 alerts
 * and, after each non-empty page, moves endTime back through filterAlerts and asks again. An empty
 * page ends the load: the gathered alerts whose device belongs to the same source are saved
 * through AlertDbManager and passed to all queued callbacks. loadFromServer and
 * loadDeleteFromServer page the same way over a range the caller gives, but touch none of this
 * shared state.
 */
package com.dorvania.yicamera.db;

import android.os.Bundle;

import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.j.ResultCallback;
import com.decoder.util.DateUtil;
import com.syvolin.base.http.Response;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertSyncManager {
    private String logTag = "AlertSyncFromServer";
    private boolean isMiSource = false;
    /**
     * Guards pendingCallbacks, state and the reset of cachedAlerts, which both sync and the server
     * callbacks change.
     */
    private Object lock = new Object();
    /**
     * In milliseconds; each new load starts one second after it. Only updateLastTime moves it
     * forward and resetLastTime sets it back; a finished load does not change it.
     */
    private long lastTime = AlertInfo.getWeekAgoMillis();
    private int state = 0;//-1:some error occurred at last time, 0:idle 1:busy
    private String uid = "";
    /**
     * startTime and endTime are in seconds (they are multiplied by 1000 for the log). endTime is
     * lowered after each page; after a failure both stay as they were, so the next sync resumes at
     * the page that failed.
     */
    private long startTime;
    private long endTime;
    /**
     * Pages gathered by the current load; cleared only when the load ends on an empty page, so a
     * failed load keeps them and a resumed load adds to them.
     */
    private List<AlertInfo> cachedAlerts = new ArrayList<>();

    /**
     * Callbacks waiting for the running load; each one gets the same result, and the list is
     * emptied when the load ends either way.
     */
    private List<ResultCallback<List<AlertInfo>>> pendingCallbacks = new ArrayList<>();

    private void loadFromServerToCache() {
        AntsLog.d(logTag, "loadFromServerToCache, start:" + DateUtil.formatToNormalStyle(startTime * 1000) + ", end:" + DateUtil.formatToNormalStyle(endTime * 1000));
        // Each call fetches one page for uid between startTime and endTime; the success branch
        // calls this method again until a page comes back empty.
        HttpClientFactory.getClient(isMiSource).queryAlertsByPage(uid, startTime, endTime, 100, new Callback2<List<AlertInfo>>() {
            @Override
            public void onSuccess(int what, List<AlertInfo> data) {
                if (data.size() > 0) {
                    List<AlertInfo> resultList = cachedAlerts;
                    // Trims data in place and lowers endTime, so the recursive call asks for the
                    // page before this one; alerts removed here never reach the cache.
                    filterAlerts(data);
                    resultList.addAll(data);
                    loadFromServerToCache();
                } else {
                    // Only alerts whose did is one of this source's devices are stored and
                    // returned; an empty valid list skips the database write, but the callbacks
                    // still receive it.
                    List<AlertInfo> validAlerts = filterValidAlerts(cachedAlerts);
                    AntsLog.d(logTag, "loadFromServerToCache, delta increase:" + cachedAlerts.size() + ", valid delta increase:" + validAlerts.size());
                    if(validAlerts.size() > 0) {
                        AlertDbManager.getInstance().addAlertInfoList(validAlerts);
                    }
                    // Callbacks are copied and the queue is reset under the lock, then called
                    // outside it. A callback that calls sync therefore finds state 0 and starts a
                    // fresh load from lastTime instead of waiting on this finished one.
                    List<ResultCallback<List<AlertInfo>>> tempPendingCallbacks = new ArrayList<>();
                    synchronized (lock) {
                        tempPendingCallbacks.addAll(pendingCallbacks);
                        pendingCallbacks.clear();
                        cachedAlerts.clear();
                        state = 0;
                    }

                    for (int i = 0; i < tempPendingCallbacks.size(); i++) {
                        tempPendingCallbacks.get(i).onSuccess(validAlerts);
                    }
                }
            }

            @Override
            public void onFailure(int what, Bundle data) {
                // On failure cachedAlerts, uid and the range are left as they are and state
                // becomes -1, so the next sync retries the failed page; nothing is written to the
                // database.
                List<ResultCallback<List<AlertInfo>>> tempPendingCallbacks = new ArrayList<>();
                synchronized (lock) {
                    tempPendingCallbacks.addAll(pendingCallbacks);
                    pendingCallbacks.clear();
                    state = -1;
                }

                for (int i = 0; i < tempPendingCallbacks.size(); i++) {
                    tempPendingCallbacks.get(i).onFailure();
                }
            }
        });
    }

    private List<AlertInfo> filterAlerts(List<AlertInfo> alertList) {
        AntsLog.d(logTag, "filterAlertList size : " + alertList.size());
        // The next page ends just before the last alert; a mixed page is cut at the later of both kinds' last times.
        if (alertList != null && alertList.size() > 0) {
            AlertInfo firstAlert = alertList.get(0);
            AlertInfo lastAlert = alertList.get(alertList.size() - 1);
            if (firstAlert.pushEnabled == lastAlert.pushEnabled) {
                // Example: a last alert at 12,700 ms gives endTime 12 - 1 = 11 seconds.
                endTime = alertList.get(alertList.size() - 1).time / 1000 - 1;
            } else {
                // After the loop these hold the time of the last pushEnabled alert and the last
                // other alert in list order; a kind that never appears stays 0.
                long mineLastTime = 0;
                long otherLastTime = 0;
                for (AlertInfo alert : alertList) {
                    if (alert.pushEnabled) {
                        mineLastTime = alert.time;
                    } else {
                        otherLastTime = alert.time;
                    }
                }
                // Example: last pushEnabled alert at 12,500 ms and last other at 9,000 ms give
                // lastTime 12,500; every alert earlier than 12,500 ms is removed and endTime
                // becomes 11.
                long lastTime = Math.max(mineLastTime, otherLastTime);
                AntsLog.d(logTag, "mineLastTime:" + mineLastTime + ", otherLastTime:" + otherLastTime + ", lastTime:" + lastTime);
                // Walks backward so that a removal does not shift the indexes still to be checked.
                for (int i = alertList.size() - 1; i >= 0; i--) {
                    if (alertList.get(i).time < lastTime) {
                        alertList.remove(i);
                    }
                }
                endTime = lastTime / 1000 - 1;
                Collections.sort(alertList);
            }
        }
        return alertList;
    }

    /**
     * Devices from DeviceManager whose isUsingThirdPartyServer equals isMiSource, keyed by did; a
     * repeated did keeps the later device.
     */
    private Map<String, DeviceInfo> getDeviceMap() {
        Map<String, DeviceInfo> deviceInfoMap = new HashMap<>();
        List<DeviceInfo> deviceInfoList = DeviceManager.getDeviceManager().getAllDevices();
        if (deviceInfoList != null && deviceInfoList.size() > 0) {
            for (DeviceInfo info : deviceInfoList) {
                if (info.isUsingThirdPartyServer() == isMiSource) {
                    deviceInfoMap.put(info.did, info);
                }
            }
        }
        return deviceInfoMap;
    }

    /**
     * The suffix keeps the log lines of an instance for one isMiSource value apart from those of
     * the other.
     */
    protected AlertSyncManager(boolean isMiSource) {
        this.isMiSource = isMiSource;
        if (isMiSource) {
            logTag += ":MI";
        } else {
            logTag += ":YI";
        }
    }

    public void resetLastTime() {
        lastTime = AlertInfo.getWeekAgoMillis();
    }

    /**
     * Keeps the input order; null or empty input returns a new empty list without reading the
     * device list.
     */
    public List<AlertInfo> filterValidAlerts(List<AlertInfo> alerts) {
        List<AlertInfo> validAlerts = new ArrayList<>();
        if (alerts != null && alerts.size() > 0) {
            Map<String, DeviceInfo> deviceMap = getDeviceMap();
            for (int i = 0; i < alerts.size(); i++) {
                if (deviceMap.containsKey(alerts.get(i).did)) {
                    validAlerts.add(alerts.get(i));
                }
            }
        }
        return validAlerts;
    }

    /**
     * While a load runs (state 1) the call only queues the callback and its uid is ignored; state
     * -1 also keeps the earlier uid and range.
     */
    public void sync(String uid, ResultCallback<List<AlertInfo>> callback) {
        synchronized (lock) {
            pendingCallbacks.add(callback);
            // after a failure the load resumes with the previous range
            if (state == -1) {
                state = 1;
                loadFromServerToCache();
            } else if (state == 0) {
                state = 1;
                this.uid = uid;
                // Example: lastTime 5,999 ms gives startTime 5 + 1 = 6 s; endTime is the current
                // time in seconds.
                startTime = (lastTime / 1000L) + 1;
                endTime = System.currentTimeMillis() / 1000L;
                loadFromServerToCache();
            }
        }

    }


    /**
     * Collects every alert that queryAlerts returns for uid between startTime and endTime into
     * result (a new list if null), filters it to this source's devices, then calls
     * callback.onSuccess once. A full page of 100 means more may follow; fewer ends the paging. A
     * failure on any page is passed to the callback and what was collected is dropped.
     */
    public void loadDeleteFromServer(final String uid, final long startTime, final long endTime, List<AlertInfo> result, final Callback2<List<AlertInfo>> callback) {
        if (result == null) {
            result = new ArrayList<>();
        }
        final List<AlertInfo> alertInfos = result;
        HttpClientFactory.getClient(isMiSource).queryAlerts(uid, startTime, endTime, 100, new Callback2<List<AlertInfo>>() {
            @Override
            public void onSuccess(int what, List<AlertInfo> data) {
                alertInfos.addAll(data);
                if (data.size() == 100) {
                    long nextEndTime = data.get(99).time / 1000 - 1;
                    loadDeleteFromServer(uid, startTime, nextEndTime, alertInfos, callback);
                } else {
                    List<AlertInfo> validAlertInfoList = filterValidAlerts(alertInfos);
                    AntsLog.d(logTag, "loadDeleteFromServerOnce, increase:" + alertInfos.size() + ", valid increase:" + validAlertInfoList.size());
                    callback.onSuccess(Response.getSuccessCode(), validAlertInfoList);
                }
            }

            @Override
            public void onFailure(int what, Bundle data) {
                callback.onFailure(what, data);
            }
        });
    }

    /**
     * Pages like loadDeleteFromServer but with queryAlertsByPage; neither method reads or changes
     * sync's state, range or cache.
     */
    public void loadFromServer(final String uid, final long startTime, final long endTime, List<AlertInfo> result, final Callback2<List<AlertInfo>> callback) {
        if (result == null) {
            result = new ArrayList<>();
        }

        final List<AlertInfo> alertInfos = result;
        HttpClientFactory.getClient(isMiSource).queryAlertsByPage(uid, startTime, endTime, 100, new Callback2<List<AlertInfo>>() {
            @Override
            public void onSuccess(int what, List<AlertInfo> data) {
                alertInfos.addAll(data);
                if (data.size() == 100) {
                    // Example: a 100th alert at 8,400 ms gives nextEndTime 8 - 1 = 7 s, with
                    // startTime unchanged.
                    long nextEndTime = data.get(99).time / 1000 - 1;
                    loadFromServer(uid, startTime, nextEndTime, alertInfos, callback);
                } else {
                    List<AlertInfo> validAlertInfoList = filterValidAlerts(alertInfos);
                    AntsLog.d(logTag, "loadFromServerOnce, increase:" + alertInfos.size() + ", valid increase:" + validAlertInfoList.size());
                    callback.onSuccess(Response.getSuccessCode(), validAlertInfoList);
                }
            }

            @Override
            public void onFailure(int what, Bundle data) {
                callback.onFailure(what, data);
            }
        });
    }



    /**
     * Only moves lastTime forward; an older or equal value is ignored.
     */
    public void updateLastTime(long value) {
        if (lastTime < value)
            lastTime = value;
    }
}
