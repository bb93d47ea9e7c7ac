/*
 * Queues alerts and, on one background polling thread, hands them one at a time to an RxJava
 * pipeline. The pipeline refreshes expired alerts, downloads and parses each alert's face package
 * on the io scheduler, and reports the face images to FaceTagManager on the main thread. The
 * dispatchIdle flag links the two sides: the thread clears it when it polls an alert, and every
 * completion or error callback sets it again, so the thread waits for the current alert before
 * taking the next. pendingAlerts records alerts already accepted, matched by isSameAlert.
 * packageCache is static, shared by all instances and guarded by the class lock. reset clears all
 * of this and stops the thread.
 */
package com.dorvania.yicamera.facetag;

import android.text.TextUtils;
import android.util.Log;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.alert.AlertRepository2;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.syvolin.log.AntsLog;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 下载并解析带人脸特征值包
 * 队列逻辑：
 * 1. 不在待处理列表中的alert加入alertQueue
 * 2. 已在待处理列表中的alert不再进入alertQueue，已有缓存则直接通知
 * 注意：同一个报警可能有多个Alert实例，不能直接根据equals判断查找
 */
public class FaceTagAlertManager {

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile FaceTagAlertManager instance;
    /**
     * Keyed by alert id. Every read and write takes the class lock. An entry is created before
     * anything is downloaded, so being cached does not mean ready; callers check isDownloaded and
     * isParsed.
     */
    private static HashMap<String, FaceTagAlertPackage> packageCache = new HashMap<>();
    /**
     * Can hold several records of the same alarm: the enqueue methods add another record, without
     * queuing it again, when the cached package is not ready yet.
     */
    private List<Alert> pendingAlerts = new ArrayList<>();
    /**
     * Polled by the dispatch thread. reset sets it to null, and the enqueue methods create it
     * again.
     */
    private LinkedBlockingQueue<Alert> alertQueue;
    private AtomicBoolean dispatchIdle;
    /**
     * The thread also sleeps for this long on each turn while an alert is in flight, since it only
     * polls when idle.
     */
    private long pollIntervalMs = 200; // 轮询间隔 200毫秒
    /**
     * Written by the dispatch thread and read by removeAlerts to leave the alarm in flight alone.
     */
    private Alert currentAlert;
    private AlertDispatchThread dispatchThread;


    /**
     * Starts idle with an empty queue; no thread runs until the first enqueue call.
     */
    public FaceTagAlertManager() {
        dispatchIdle = new AtomicBoolean(true);
        if (alertQueue == null) {
            alertQueue = new LinkedBlockingQueue<>();
        }
        pendingAlerts.clear();
    }

    /**
     * Returns the cached package for alertId, or creates one with timestamp 0 and caches it before
     * any download. A null or empty id gives null. The first caller's url, pwd and path win: a
     * later call with the same id gets the existing package unchanged.
     */
    public static synchronized FaceTagAlertPackage obtainPackage(String url, String pwd, String originLocalPath, String alertId) {
        if (TextUtils.isEmpty(alertId)) {
            Log.e("FaceTagAlertPackageMana", "getFaceTagAlertPackage: alertId cannot be empty");
            return null;
        }
        FaceTagAlertPackage cache = packageCache.get(alertId);
        if (cache == null) {
            cache = new FaceTagAlertPackage(url, pwd, originLocalPath, alertId);
            packageCache.put(alertId, cache);
        }
        return cache;
    }

    /**
     * Same as obtainPackage, but a newly created package carries timestamp. An entry created
     * earlier without a time keeps timestamp 0.
     */
    public static synchronized FaceTagAlertPackage obtainPackageWithTime(String url, String pwd, String originLocalPath,String alertId,long timestamp) {
        if (TextUtils.isEmpty(alertId)) {
            Log.e("FaceTagAlertPackageMana", "getFaceTagAlertPackage: alertId cannot be empty");
            return null;
        }
        FaceTagAlertPackage cache = packageCache.get(alertId);
        if (cache == null) {
            cache = new FaceTagAlertPackage(url, pwd, originLocalPath, alertId,timestamp);
            packageCache.put(alertId, cache);
        }
        return cache;
    }

    public static FaceTagAlertManager getInstance() {
        if (instance == null) {
            synchronized (FaceTagAlertManager.class) {
                if (instance == null) {
                    instance = new FaceTagAlertManager();
                }
            }
        }
        return instance;
    }

    /**
     * Linear scan; true as soon as any pending record is the same alarm.
     */
    private boolean containsAlert(Alert a) {
        for (Alert c : pendingAlerts) {
            if (c.isSameAlert(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every matching record, including the extra ones the enqueue methods add.
     */
    private void removePending(Alert a) {
        Iterator<Alert> it = pendingAlerts.iterator();
        while (it.hasNext()) {
            if (it.next().isSameAlert(a)) {
                it.remove();
            }
        }
    }

    private static synchronized FaceTagAlertPackage getCachedPackage(String alertId) {
        return packageCache.get(alertId);
    }

    private boolean isIdle() {
        return dispatchIdle.get();
    }

    private void setIdle(boolean idle) {
        dispatchIdle.set(idle);
    }

    /**
     * Starts a new thread only when none exists or the old one has ended, for example after reset
     * cancelled it. Setting idle lets the fresh thread poll at once.
     */
    private void startDispatcher() {
        if (dispatchThread == null || !dispatchThread.isAlive()) {
            dispatchThread = new AlertDispatchThread();
            dispatchThread.start();
            setIdle(true);
        }
    }

    /**
     * 刷新alert后再下载解析
     */
    private void fetchAlertThenDownload(final Alert alert) {
        // The refreshed alert from the repository is what gets downloaded. A null result only
        // frees the dispatcher and leaves the alert pending. On error the alert leaves
        // pendingAlerts, so a later enqueue queues it again.
        AlertRepository2.Companion.updateAlert(alert)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Alert>() {
                    @Override
                    public void accept(Alert a) throws Exception {
                        if (a != null) {
                            downloadAndParse(a);
                        } else {
                            setIdle(true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        removePending(alert);
                        setIdle(true);
                    }
                });
    }

    private void downloadAndParse(final Alert alert) {
        Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception {
                String url = alert.getPicUrls();
                String pwd = alert.getPicPassword();
                String localPath = alert.getPicPathSingle(AntsApplication.getInstance3());
                // Returns the cached package when one exists for this id, so the download and
                // parse below may return early.
                FaceTagAlertPackage pkg = obtainPackageWithTime(url, pwd, localPath, alert.getAlertId(),alert.getTime());
                boolean downloaded = pkg.download();
                boolean parsed = pkg.parse();
                // Either step failing wipes the archive and extracted files and resets both flags,
                // so the next attempt starts from the network.
                if (!(downloaded && parsed)) {
                    pkg.clearLocalFiles();
                } else {
                    if (alert != null) { // 下载解析结束后写入到缓存 packageCache
                        synchronized (FaceTagAlertManager.class) {
                            // Puts the package back under its id; if reset cleared the cache while
                            // this ran, this adds it again.
                            packageCache.put(alert.getAlertId(), pkg);
                        }
                    }
                }
                e.onSuccess(downloaded && parsed);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean succ) throws Exception {
                        // Idle is set before notifying, so the thread can poll the next alert
                        // right away.
                        setIdle(true);
                        if (succ) {
                            // Notifies from the cache, so nothing is sent if reset cleared it in
                            // the meantime.
                            if (getCachedPackage(alert.getAlertId()) != null) {
                                FaceTagManager.getInstance().notifyImagesChanged(getCachedPackage(alert.getAlertId()).faceImages);
                            }
                        } else {
                            // Dropping the failed alert from pending lets a later enqueue queue it
                            // for another try.
                            removePending(alert);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        removePending(alert);
                        setIdle(true);
                    }
                });
    }

    /**
     * A new alarm is queued and recorded. If the alarm is already pending and its cached package
     * is downloaded and parsed, its images are sent at once on the calling thread. Otherwise only
     * another pending record is added. Each call also ensures the dispatch thread runs.
     */
    public void enqueueAlert(Alert alert) {
        if (alertQueue == null) {
            alertQueue = new LinkedBlockingQueue<>();
        }
        if (!containsAlert(alert)) {
            alertQueue.add(alert);
            pendingAlerts.add(alert); // 加到待处理队列中
        } else { // 如果alert已经在队列中，且有缓存数据，直接只通知单个alert的数据
            FaceTagAlertPackage pkg = getCachedPackage(alert.getAlertId());
            if (pkg != null && pkg.isDownloaded() && pkg.isParsed()) { // 已下载解析过
                FaceTagManager.getInstance().notifyImagesChanged(pkg.faceImages);
            } else { // 上次下载可能失败了， 重新加到待处理里
                pendingAlerts.add(alert);
            }
        }
        startDispatcher();
    }

    /**
     * Applies enqueueAlert's rules to each alert and starts the dispatcher once at the end. isAdd
     * is true when the alert is already pending.
     */
    public void enqueueAlerts(List<Alert> alerts) {
        if (alertQueue == null) {
            alertQueue = new LinkedBlockingQueue<>();
        }
        for (Alert a : alerts) {
            boolean isAdd = containsAlert(a);
            AntsLog.d("FaceTagAlertPackageMana", "---------- isAdd = " + isAdd);
            AntsLog.d("FaceTagAlertPackageMana", "---------- alertid = " + a.getAlertId());
            AntsLog.d("FaceTagAlertPackageMana", "---------- time = " + DateTimeUtil.formatTime12h(a.getTime()));

            if (!isAdd) {
                alertQueue.add(a);
                pendingAlerts.add(a);
            } else {
                FaceTagAlertPackage pkg = getCachedPackage(a.getAlertId());
                if (pkg != null && pkg.isDownloaded() && pkg.isParsed()) {
                    FaceTagManager.getInstance().notifyImagesChanged(pkg.faceImages);
                } else {
                    pendingAlerts.add(a);
                }
            }
        }
        startDispatcher();
    }

    /**
     * Removal goes by equals on both collections, so only the instances passed in are removed;
     * other instances of the same alarm stay.
     */
    public void removeAlerts(List<Alert> alerts) {
        if (alertQueue == null || alerts == null) return;
        for (Alert a : alerts) {
            // 跳过当前正在处理的alert
            if (currentAlert != null && !currentAlert.isSameAlert(a)) {
                if (alertQueue != null) {
                    alertQueue.remove(a);
                }
                if (pendingAlerts != null) {
                    pendingAlerts.remove(a);
                }
            }
        }
    }

    /**
     * Clears every table and nulls the queue, so the old thread sees no work. It then cancels that
     * thread and drops the reference, so the next enqueue starts a fresh one. Rx work already in
     * flight is not cancelled, and its callbacks still run.
     */
    public void reset() {
        // 暂停下载线程，清空所有表
        synchronized (FaceTagAlertManager.class) {
            packageCache.clear();
        }
        pendingAlerts.clear();
        if (alertQueue != null) {
            alertQueue.clear();
        }
        alertQueue = null;
        if (dispatchThread != null) {
            dispatchThread.cancel();
        }
        setIdle(true);
        dispatchThread = null;
    }

    /**
     * Does no downloading itself: each turn it either starts one async pipeline or sleeps.
     */
    private class AlertDispatchThread extends Thread {

        /**
         * Set by cancel and checked once per turn, so the thread ends after its current sleep or
         * dispatch.
         */
        private boolean stopRequested = false;

        public void cancel() {
            stopRequested = true;
        }

        @Override
        public void run() {
            super.run();
            while (!stopRequested) {
                // Read once into a local, so the size check and the poll use the same queue even
                // if reset sets the field to null meanwhile.
                LinkedBlockingQueue<Alert> queue = alertQueue;
                if (isIdle() && queue != null && queue.size() > 0) {
                    // Take from queue and trigger detail api
                    setIdle(false);
                    currentAlert = queue.poll();
                    if (currentAlert != null) {
                        // Expired alerts are refreshed through the repository first; others go
                        // straight to download.
                        if (currentAlert.isExpired()) {
                            fetchAlertThenDownload(currentAlert);
                        } else {
                            downloadAndParse(currentAlert);
                        }
                    } else {
                        // The queue was emptied between the size check and the poll, for example
                        // by reset or removeAlerts.
                        setIdle(true);
                    }
                } else {
                    try {
                        // Interrupts and other exceptions are ignored; only cancel ends the loop.
                        TimeUnit.MILLISECONDS.sleep(pollIntervalMs);
                    } catch (Exception e) {}
                }
            }
        }
    }
}
