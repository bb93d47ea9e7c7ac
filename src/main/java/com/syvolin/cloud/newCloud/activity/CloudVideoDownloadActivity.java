/*
 * Shows the current account's downloaded and downloading cloud video records in a list, and lets
 * the user open finished ones in a player, retry failed ones, and select and delete records.
 * Records come from CloudRecordDbManager, and at most one of them is the active download, tracked
 * by downloadingIndex. CloudRecordManager drives that download through a DownloadCallback that
 * mostly just stores progress, size and end state in fields. A handler runnable polls those fields
 * once a second, refreshes the active row and, once the download ends, writes the final status
 * into the record. Deletions come from the edit-mode delete dialog or as CloudLabel events on
 * RxBus, and both keep downloadingIndex aligned with the list.
 */
package com.syvolin.cloud.newCloud.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.syvolin.base.RxBus;
import com.syvolin.base.adapter.BaseAdapter2;
import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserInfo;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.glide.ImageLoader;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.cloud.R;
import com.syvolin.cloud.beans.CloudLabel;
import com.syvolin.cloud.newCloud.CloudManager;
import com.syvolin.cloud.newCloud.bean.CloudRecordInfo;
import com.syvolin.cloud.newCloud.download.CloudRecordDbManager;
import com.syvolin.cloud.newCloud.download.CloudRecordManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Registers the activity under this ARouter path, so other code can open it by path rather than by
 * class.
 */
@Route(path = "/cloud/videodownload")

public class CloudVideoDownloadActivity extends BaseActivity implements View.OnClickListener, BaseAdapter2.OnLoadMoreListener {

    private TextView spaceText;
    /**
     * Rows shown by the adapter. initData replaces this list wholesale, so the empty list made in
     * onCreate only lasts until then.
     */
    private List<CloudRecordInfo> recordList;
    /**
     * Row index of the active download in recordList, or -1 when none. Row removals shift it to
     * match, and removing its row resets it to -1.
     */
    private int downloadingIndex = -1;
    private boolean isEditMode;
    /**
     * Records ticked in edit mode. This is the list handed to the database delete, and it is
     * emptied whenever edit mode ends.
     */
    private List<CloudRecordInfo> selectedList;
    /**
     * True when every row is selected; it sets the select-all button's label and whether the next
     * toggle selects or clears.
     */
    private boolean isAllSelected;
    private TextView selectAllButton;
    private TextView deleteButton;
    private TextView deleteTitle;
    private RecyclerView recyclerView;
    private BaseAdapter2 adapter;
    private View editTitleLayout;
    private View normalTitleLayout;
    /**
     * Latest percentage from onProgress, copied into the active row each time that row is bound.
     */
    private int currentProgress;
    /**
     * False only while a download runs. It starts true in initData, turns false when a live
     * download is adopted or onStart fires, and turns true again on cancel, error or completion.
     */
    private boolean isDownloadEnd;
    /**
     * Bytes downloaded so far, as last reported by onSize; read for the speed display and the
     * final size.
     */
    private int downloadedSize;
    /**
     * Value of downloadedSize at the previous bind of the active row, so the difference between
     * the two is the bytes fetched since then.
     */
    private int lastDownloadedSize;
    private DownloadCallback downloadCallback;
    /**
     * Whether the last download ended by completing rather than by cancel or error; the polling
     * runnable reads it once to choose COMPLETE or FAIL.
     */
    private boolean isDownloadSuccess;
    /**
     * Subscription to CloudLabel events, disposed in onDestroy as well as by the AutoDispose
     * scope.
     */
    private io.reactivex.disposables.Disposable rxDisposable;

    /**
     * Looked up by each record's uid in the row binder to find the device shown on that row.
     */
    @Inject
    DeviceManager userInfoManager;

    /**
     * Supplies the account whose user id scopes the record query in initData.
     */
    @Inject
    UserSettings deviceManager;
    /**
     * Builds the statistics events reported when a download is cancelled, fails or completes.
     */
    @Inject
    DeviceBuilder statisticsManager;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before initData, which reads deviceManager, and before any row bind,
        // which reads userInfoManager.
        com.syvolin.cloud.newCloud.CloudManager.getCloudComponent().injectVideoDownload(this);
        setContentView(R.layout.cl_activity_cloud_video_download);
        recordList = new ArrayList<>();

        // initView must come first: it creates the adapter that resetRecordTask notifies during
        // initData, and the spaceText that updateSpaceHint fills.
        initView();
        initData();
        updateSpaceHint();
        registerRx();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterRx();
        // Drops any pending updateDownloadRunnable so it cannot touch the list or adapter after
        // the activity is gone.
        this.handler.removeCallbacksAndMessages(null);
        // Detaches the callback so a download still running in CloudRecordManager stops writing
        // into this activity's fields.
        CloudRecordManager.getInstance().removeListener(this.downloadCallback);
    }

    private void unregisterRx() {
        if (rxDisposable != null && !rxDisposable.isDisposed()) {
            rxDisposable.dispose();
        }
    }

    /**
     * Each CloudLabel event carries a file path whose record is removed from the list and
     * database; events are observed on the main thread, where the list and adapter are also
     * changed.
     */
    private void registerRx() {
        rxDisposable = ((ObservableSubscribeProxy<CloudLabel>) RxBus.getInstance().toObservable(CloudLabel.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(com.uber.autodispose.AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe((io.reactivex.functions.Consumer<CloudLabel>) cloudLabel -> {
                    List<CloudRecordInfo> deletePaths = new ArrayList<>();
                    // Only the first record whose filePath equals the label is removed; the break
                    // also ends the for-each right after the list has been changed under it.
                    for (CloudRecordInfo recordInfo : recordList) {
                        if (cloudLabel.label.equals(recordInfo.filePath)) {
                            deletePaths.add(recordInfo);
                            int removedIndex = recordList.indexOf(recordInfo);
                            recordList.remove(recordInfo);
                            // Keeps downloadingIndex on the same record: a removal above it shifts
                            // it up by one (active row 4 with row 2 removed becomes 3), while
                            // removing the active row cancels a running download, stops polling
                            // and clears the index.
                            if (removedIndex < downloadingIndex) {
                                downloadingIndex--;
                            } else if (removedIndex == downloadingIndex) {
                                if (!isDownloadEnd) {
                                    CloudRecordManager.getInstance().handleCancel();
                                }
                                handler.removeCallbacks(updateDownloadRunnable);
                                downloadingIndex = -1;
                            }
                            break;
                        }
                    }
                    // Skipped when the label matched nothing, so an unrelated event causes no
                    // database call.
                    if (deletePaths.size() > 0) {
                        CloudRecordDbManager.getInstance().deleteRecords(deletePaths);
                    }
                    // With the last row gone, the list and edit button give way to the empty-task
                    // view.
                    if (recordList.size() == 0) {
                        findView(R.id.recyclerView).setVisibility(View.GONE);
                        findView(R.id.videoMessageEdit).setVisibility(View.GONE);
                        findView(R.id.cloudVideoNoTask).setVisibility(View.VISIBLE);
                    }
                    // Runs for every event, matched or not, clearing any selection and rebinding
                    // the list.
                    exitEditMode();
                });
    }

    /**
     * 更新空间使用情况提示
     */
    private void updateSpaceHint() {
        File path;
        // Measures external storage when it is mounted, otherwise the internal data partition.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory();
        } else {
            path = Environment.getDataDirectory();
        }
        StatFs statFs = new StatFs(path.getPath());
        // Sizes are held as long so the products below cannot overflow: 4096-byte blocks times
        // 15,000,000 blocks is 61,440,000,000 bytes, far beyond int range.
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        long availableBlocks = statFs.getAvailableBlocks();
        String total = Formatter.formatFileSize(this, blockSize
                * totalBlocks);
        String available = Formatter
                .formatFileSize(this, blockSize * availableBlocks);
        // The string resource takes the total first, then the available space.
        String spaceHint = String.format(getString(R.string.cloud_spaceHint), total, available);
        spaceText.setText(spaceHint);
    }

    private void initData() {
        // Assumes no download is running until a live PROGRESS record is adopted below;
        // onItemClick and the polling runnable both depend on this flag.
        isDownloadEnd = true;
        selectedList = new ArrayList<>();
        UserInfo userInfo = deviceManager.getAccountInfo();
        recordList = CloudRecordDbManager.getInstance().queryAllRecords(userInfo.getUserId());
        AppLogger.errorWithTag("CloudVideoDownloadActivity", "initData cloudRecordInfoList size : " + recordList.size());
        if (recordList.size() == 0) {
            findView(R.id.recyclerView).setVisibility(View.GONE);
            findView(R.id.videoMessageEdit).setVisibility(View.GONE);
            findView(R.id.cloudVideoNoTask).setVisibility(View.VISIBLE);
        } else {
            // Whether CloudRecordManager reports a download still in flight; only then can a
            // PROGRESS record be treated as live.
            boolean isRecording = CloudRecordManager.getInstance().isRecording();
            AppLogger.errorWithTag("CloudVideoDownloadActivity", "initData isRecording : " + isRecording);
            // Every PROGRESS record is either adopted as the live download or reset to failed, so
            // no stale "downloading" row survives a restart.
            for (int i = 0; i < recordList.size(); i++) {
                CloudRecordInfo info = recordList.get(i);
                if (info.status == CloudRecordInfo.PROGRESS) { // 未下载完毕的任务
                    if (isRecording) {
                        long durationMillis = System.currentTimeMillis() - info.createTime;
                        // Adopts only the first PROGRESS record that is still young enough: at
                        // most 180000 ms old if it has no file path yet, at most 900000 ms if it
                        // has one. A record created 600000 ms ago is adopted with a path but
                        // failed without one, and any later qualifying record is failed too.
                        if (downloadingIndex == -1
                                && ((TextUtils.isEmpty(info.filePath) && durationMillis <= 180000L)
                                || !TextUtils.isEmpty(info.filePath) && durationMillis <= 900000L)) {
                            downloadingIndex = i;
                        } else {
                            resetRecordTask(info, false);
                        }
                    } else {
                        resetRecordTask(info, false);
                    }
                }
            }
            // A download in flight with no adopted record is cancelled so it cannot run without a
            // row; otherwise the activity listens to it and starts polling one second later.
            if (isRecording) {
                if (downloadingIndex == -1) {
                    CloudRecordManager.getInstance().handleCancel();
                } else { // 还有下载中的任务
                    isDownloadEnd = false;
                    downloadCallback = new DownloadCallback();
                    CloudRecordManager.getInstance().addListener(downloadCallback);
                    handler.postDelayed(updateDownloadRunnable, 1000);
                }
            }

        }
    }

    /**
     * Restarts the record (PROGRESS, progress 0) when isDownload is true, otherwise marks it
     * FAIL. Either way it zeroes the size, deletes any partial file and saves the record.
     */
    private void resetRecordTask(CloudRecordInfo info, boolean isDownload) {
        if (isDownload) {
            info.status = CloudRecordInfo.PROGRESS;
            info.progress = 0;
        } else {
            info.status = CloudRecordInfo.FAIL;
        }
        info.size = 0;
        // An empty path means there is no partial file to remove.
        if (!TextUtils.isEmpty(info.filePath)) {
            File file = new File(info.filePath);
            if (file.exists()) {
                file.delete();
            }
        }
        // Needs the adapter from initView, and rebinds every row rather than just this one.
        adapter.notifyDataSetChanged();
        // Persists the new status so the next query in initData sees it.
        CloudRecordDbManager.getInstance().updateRecord(info);
    }

    private void initView() {
        spaceText = (TextView) findView(R.id.mobileTotalSizeText);
        normalTitleLayout = findView(R.id.titleLayoutShow);
        editTitleLayout = findView(R.id.titleLayoutEdit);
        deleteButton = (TextView) findView(R.id.videoMessageDelete);
        selectAllButton = (TextView) findView(R.id.videoMessageDeleteChoose);
        deleteTitle = (TextView) findView(R.id.videoMessageDeleteTitle);

        // The activity handles all these clicks itself, dispatching on view id in onClick.
        deleteButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        findView(R.id.ivBack).setOnClickListener(this);
        findView(R.id.videoMessageEdit).setOnClickListener(this);
        findView(R.id.videoMessageDeleteCancel).setOnClickListener(this);


        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads recordList directly, so every change to that list must be followed by
        // a notify call for the screen to match.
        adapter = new BaseAdapter2(R.layout.cl_item_cloud_video_download) {
            @Override
            public int getItemCount() {
                return recordList.size();
            }

            @Override
            public void onBindViewData(BaseAdapter2.CommonViewHolder h, final int position) {
                CloudRecordInfo info = recordList.get(position);
                // Only the active row, and only while its download runs, takes the live progress
                // before drawing.
                if (!isDownloadEnd && position == downloadingIndex) {
                    info.progress = currentProgress;
                }
                String imagePath = "";
                // The row's device is found by the record's uid, and its nickname becomes
                // imagePath for the icon below.
                DeviceInfo2 localDevice = userInfoManager.findDevice(info.uid);
                if (localDevice != null) {
                    imagePath = localDevice.getNickname();
                }
                String dateStr = DateUtils2.formatDateNumeric(info.startTime);
                String startTime = DateUtils2.formatClockTime(info.startTime);
                String endTime = DateUtils2.formatClockTime(info.endTime);

                // Builds text of the form date(start - end) from the record's start and end times.
                String time = dateStr + "(" + startTime + " - " + endTime + ")";
                h.getTextView(R.id.videoDownloadTime).setText(time);
                // COMPLETE rows hide the speed and progress bar and show the final size; every
                // other status shows the bar at the stored progress.
                if (info.status == CloudRecordInfo.COMPLETE) { //下载完成
                    h.getTextView(R.id.videoDownloadSpeed).setVisibility(View.GONE);
                    h.getProgressBar(R.id.videoDownloadProgressBar).setVisibility(View.GONE);
                    String fileSize = Formatter.formatFileSize(CloudVideoDownloadActivity.this, info.size);
                    String state = getString(R.string.cloud_videoDownloadSuccessful) + " " + fileSize;
                    h.getTextView(R.id.videoDownloadState).setText(state);
                } else { //未下载完成
                    h.getProgressBar(R.id.videoDownloadProgressBar).setProgress(info.progress);
                    h.getProgressBar(R.id.videoDownloadProgressBar).setVisibility(View.VISIBLE);
                    if (info.status == CloudRecordInfo.FAIL) { //下载失败
                        h.getTextView(R.id.videoDownloadState).setText(R.string.cloud_videoDownloadFailed);
                    } else if (info.status == CloudRecordInfo.PROGRESS) { //下载中
                        if (position == downloadingIndex) {
                            // Speed in KB is the bytes fetched since this row was last bound; the
                            // runnable rebinds it every second, so this is roughly per second.
                            // 2,097,152 new bytes give 2048 KB, which is at least 1024, so it
                            // shows 2.00MB/s; 512,000 bytes give 500KB/s.
                            int downloadSpeed = (downloadedSize - lastDownloadedSize) / 1024;
                            String speedValue;
                            if (downloadSpeed < 1024) {
                                speedValue = downloadSpeed + "KB/s";
                            } else {
                                speedValue = String.format("%.2f", downloadSpeed * 1f / 1024) + "MB/s";
                            }
                            // Binding is what moves the baseline, so any rebind of this row, not
                            // only the runnable's, starts a new measurement.
                            lastDownloadedSize = downloadedSize;
                            h.getTextView(R.id.videoDownloadSpeed).setText(speedValue);
                        }

                        h.getTextView(R.id.videoDownloadState).setText(R.string.cloud_videoDownloadinig);
                    }
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) h.getImageView(R.id.videoDownloadIcon).getLayoutParams();
                // In edit mode the selection mark is shown and the icon shifted to a -20 dp left
                // margin; otherwise the mark is hidden and the margin is 18 dp.
                if (isEditMode) {
                    if (info.isSelected) {
                        h.getImageView(R.id.videoImageChoose).setImageResource(R.drawable.message_select_pre);
                    } else {
                        h.getImageView(R.id.videoImageChoose).setImageResource(R.drawable.message_select_nor);
                    }
                    h.getImageView(R.id.videoImageChoose).setVisibility(View.VISIBLE);
                    layoutParams.leftMargin = ScreenUtils.dpToPxInt(-20, CloudVideoDownloadActivity.this);
                } else {
                    h.getImageView(R.id.videoImageChoose).setVisibility(View.GONE);
                    layoutParams.leftMargin = ScreenUtils.dpToPxInt(18, CloudVideoDownloadActivity.this);
                }
                h.getImageView(R.id.videoDownloadIcon).setLayoutParams(layoutParams);

                // The icon is loaded from imagePath only when a file exists there; otherwise the
                // default camera image is set directly.
                File image = new File(imagePath);
                if (image.exists()) {
                    ImageLoader.loadWithPlaceholder(CloudVideoDownloadActivity.this, imagePath, h.getImageView(R.id.videoDownloadIcon), R.drawable.img_camera_pic_def);
                } else {
                    h.getImageView(R.id.videoDownloadIcon).setImageResource(R.drawable.img_camera_pic_def);
                }
            }
        };

        recyclerView.setAdapter(adapter);
        // With no item animator, the once-a-second notifyItemChanged redraws the active row in
        // place instead of running a change animation.
        recyclerView.setItemAnimator(null);
        // Row taps go to onItemClick.
        adapter.setItemClickListener(this);
    }

    /**
     * Swaps to the edit title bar, shows the delete button and hides the space hint; the rebind
     * makes each row show its selection mark.
     */
    private void enterEditMode() {
        isEditMode = true;
        normalTitleLayout.setVisibility(View.GONE);
        editTitleLayout.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        spaceText.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivBack) {
            finish();
        } else if (id == R.id.videoMessageEdit) {
            enterEditMode();
        } else if (id == R.id.videoMessageDeleteCancel) {
            exitEditMode();
        } else if (id == R.id.videoMessageDeleteChoose) {
            toggleSelectAll();
        } else if (id == R.id.videoMessageDelete) {
            deleteSelectedRecords();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode; a press outside edit mode closes the activity.
        if (isEditMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Undoes enterEditMode and clears both the records' isSelected flags and selectedList, so the
     * next edit session starts with nothing selected.
     */
    private void exitEditMode() {
        isEditMode = false;
        selectedList.clear();
        isAllSelected = false;
        deleteTitle.setText(R.string.album_choose);
        selectAllButton.setText(R.string.alert_select_all);
        for (CloudRecordInfo info : recordList) {
            info.isSelected = false;
        }
        normalTitleLayout.setVisibility(View.VISIBLE);
        editTitleLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        spaceText.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private void toggleSelectAll() {
        isAllSelected = !isAllSelected;
        // The delete button ends up enabled only when the toggle lands on all selected; clearing
        // the selection disables it.
        deleteButton.setEnabled(isAllSelected ? true : false);
        for (CloudRecordInfo recordItem : recordList) {
            recordItem.isSelected = isAllSelected;
        }
        selectedList.clear();
        if (isAllSelected) {
            // selectedList is rebuilt from scratch, so it holds each record once regardless of
            // what was ticked before.
            selectedList.addAll(recordList);
            deleteTitle.setText(R.string.alert_selecte_allSelected);
            selectAllButton.setText(R.string.alert_select_none);
        } else {
            deleteTitle.setText(R.string.album_choose);
            selectAllButton.setText(R.string.alert_select_all);
        }
        adapter.notifyDataSetChanged();
    }

    private void deleteSelectedRecords() {
        // The confirm text is formatted with the number of selected records.
        String hint = String.format(getString(R.string.cloud_deleteRecordConfirm), selectedList.size());
        getHelper().showConfirmDialog(hint, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(final SimpleDialog dialog) {
                // The database delete comes first; the list and the download change only if it
                // reports success.
                boolean isSuccess = CloudRecordDbManager.getInstance().deleteRecords(selectedList);
                if (isSuccess) {
                    // While a download runs, downloadingIndex must point at a valid row. The
                    // active record is looked for among the selected ones by id, and if found the
                    // download is cancelled and polling stopped.
                    if (!isDownloadEnd) {
                        long id = recordList.get(downloadingIndex).id;
                        boolean isContain = false;
                        out:
                        for (CloudRecordInfo info : selectedList) {
                            if (info.id == id) {
                                isContain = true;
                                break out;
                            }
                        }
                        if (isContain) {
                            CloudRecordManager.getInstance().handleCancel();
                            handler.removeCallbacks(updateDownloadRunnable);

                        }
                    }
                    // The active record is remembered before the removal and found again
                    // afterwards: active row 3 with rows 0 and 1 deleted becomes row 1, and if it
                    // was deleted itself the lookup gives -1 and polling stops.
                    CloudRecordInfo downloadingRecord = downloadingIndex == -1 ? null : recordList.get(downloadingIndex);
                    recordList.removeAll(selectedList);
                    if (downloadingRecord != null) {
                        downloadingIndex = recordList.indexOf(downloadingRecord);
                        if (downloadingIndex == -1) {
                            handler.removeCallbacks(updateDownloadRunnable);
                        }
                    }
                    if (recordList.size() == 0) {
                        findView(R.id.recyclerView).setVisibility(View.GONE);
                        findView(R.id.videoMessageEdit).setVisibility(View.GONE);
                        findView(R.id.cloudVideoNoTask).setVisibility(View.VISIBLE);
                    }
                    exitEditMode();
                    getHelper().showToast(R.string.cameraSetting_delete_hint_succeed);
                } else {
                    // On failure the list and selection stay as they were, so the user can try
                    // again.
                    getHelper().showToast(R.string.cameraSetting_delete_hint_failed);
                }
            }
        });

    }


    @Override
    public void onItemClick(View view, int position) {
        final CloudRecordInfo info = recordList.get(position);
        AppLogger.errorWithTag("CloudVideoDownloadActivity", "onItemClick position : " + position + ", isEdit : " + isEditMode + ", info.status : " + info.status);
        if (isEditMode) {
            // In edit mode a tap toggles the row and keeps selectedList in step with its
            // isSelected flag.
            info.isSelected = !info.isSelected;
            if (info.isSelected) {
                selectedList.add(info);
            } else {
                selectedList.remove(info);
            }

            int selectedSize = selectedList.size();

            // The header follows the selected count: none disables delete, some but not all show
            // the count, and all switch the button to select-none. With 5 rows, 2 selected shows 2
            // and offers select all, while 5 selected sets isAllSelected.
            deleteButton.setEnabled(true);
            if (selectedSize == 0) {
                isAllSelected = false;
                deleteButton.setEnabled(false);
                deleteTitle.setText(R.string.album_choose);
                selectAllButton.setText(R.string.alert_select_all);
            } else if (selectedSize > 0 && selectedSize < recordList.size()) { //点击中有未被选择项
                isAllSelected = false;
                String title = String.format(getString(R.string.alert_select_numSeleted), selectedList.size());
                deleteTitle.setText(title);
                selectAllButton.setText(R.string.alert_select_all);
            } else { //点击中所有项均被选择
                isAllSelected = true;
                deleteTitle.setText(R.string.alert_selecte_allSelected);
                selectAllButton.setText(R.string.alert_select_none);
            }
            adapter.notifyDataSetChanged();
        } else {
            // Outside edit mode a finished record opens the video player with its file path, a
            // failed one is retried, and rows of any other status do nothing.
            if (info.status == CloudRecordInfo.COMPLETE) { //跳转到已下载页面
                ARouter.getInstance().build("/app/video_player")
                        .withString("videoInfo", info.filePath)
                        .navigation();
            } else if (info.status == CloudRecordInfo.FAIL) { //点击未下载完成列表，可能下载失败，也可能没有结束下载

                // One download at a time: a failed row is retried only when no download is
                // running.
                if (!isDownloadEnd) {
                    getHelper().showToast(R.string.cloud_videoDownloading_tryLater);
                } else {
                    // The retried row becomes the active one before the reset, so onStart and the
                    // polling runnable write into it.
                    downloadingIndex = position;
                    resetRecordTask(info, true);
                    // The callback is created once and reused for later retries.
                    if (downloadCallback == null)
                        downloadCallback = new DownloadCallback();
                    CloudRecordManager.getInstance().addListener(downloadCallback);
                    CloudRecordManager.getInstance().startRecording(info, getScopeProvider());

                }

            }
        }
    }

    /**
     * Created with the constructing thread's looper, so posted runnables run on the main thread
     * alongside the list and adapter code.
     */
    private Handler handler = new Handler();

    /**
     * Polls once a second while a download runs, reposting itself and refreshing the active row.
     * Once isDownloadEnd is set, it copies the final progress, size and status into the active
     * record and stops.
     */
    private Runnable updateDownloadRunnable = new Runnable() {

        @Override
        public void run() {
            AppLogger.errorWithTag("CloudVideoDownloadActivity", "updateDownloadRunnable isDownloadEnd : " + isDownloadEnd + ", mDownloadItem : " + downloadingIndex);
            if (isDownloadEnd) {
                // Relies on downloadingIndex still pointing at the download's row when the
                // download ends.
                CloudRecordInfo item = recordList.get(downloadingIndex);
                item.progress = currentProgress;
                item.size = downloadedSize;
                if (isDownloadSuccess) {
                    item.status = CloudRecordInfo.COMPLETE;
                    // Only a successful download is announced to the media scanner.
                    scanMediaFile(CloudVideoDownloadActivity.this.getApplicationContext(), item.filePath);
                } else {
                    item.status = CloudRecordInfo.FAIL;
                }
                // Clears any other pending copy, so no tick follows the final one.
                handler.removeCallbacks(updateDownloadRunnable);
            } else {
                handler.postDelayed(updateDownloadRunnable, 1000);
            }
            // This rebind is also what copies currentProgress into the row and samples the speed.
            adapter.notifyItemChanged(downloadingIndex);
        }
    };

    /**
     * Broadcasts a media-scanner request for the file, so the system media index picks up the
     * finished video.
     */
    public void scanMediaFile(Context mContext, String path) {
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri uri = Uri.fromFile(new File(path));
        intent.setData(uri);
        mContext.sendBroadcast(intent);
    }


    /**
     * Receives events from CloudRecordManager. Apart from onStart it only updates fields, leaving
     * the list and adapter to updateDownloadRunnable.
     */
    private final class DownloadCallback implements CloudRecordManager.RecordListener {
        @Override
        public void onSize(int size) {
            downloadedSize = size;
        }

        @Override
        public void onStart(String tempVideoUrl, String filePath) {
            // Marks the download as running and stores its URL and path on the active record;
            // removing before posting leaves exactly one pending runnable.
            isDownloadEnd = false;
            CloudRecordInfo info = recordList.get(downloadingIndex);
            info.videoUrl = tempVideoUrl;
            info.filePath = filePath;
            info.status = CloudRecordInfo.PROGRESS;
            handler.removeCallbacks(updateDownloadRunnable);
            handler.postDelayed(updateDownloadRunnable, 1000);
        }

        @Override
        public void onProgress(int progress) {
            currentProgress = progress;
            AppLogger.errorWithTag("CloudVideoDownloadActivity", "mCurrentProgress : " + currentProgress);
        }


        /**
         * The three end events only set flags and report a statistics event; the runnable applies
         * them at its next tick.
         */
        @Override
        public void onCancelled() {
            isDownloadEnd = true;
            isDownloadSuccess = false;
            statisticsManager.build(CloudVideoDownloadActivity.this).setEvent("CloudSetting_download_canceled").report();

            AppLogger.errorWithTag("CloudVideoDownloadActivity", "onCancelled");
        }

        @Override
        public void onError(int error) {
            isDownloadEnd = true;
            isDownloadSuccess = false;
            statisticsManager.build(CloudVideoDownloadActivity.this).setEvent("CloudSetting_download_failed").report();

            AppLogger.errorWithTag("CloudVideoDownloadActivity", "error : " + error);
        }

        @Override
        public void onComplete() {
            isDownloadEnd = true;
            isDownloadSuccess = true;
            statisticsManager.build(CloudVideoDownloadActivity.this).setEvent("CloudSetting_download_success").report();

            AppLogger.errorWithTag("CloudVideoDownloadActivity", "onComplete");
        }

        @Override
        public void onInfo(int info) {
            AppLogger.errorWithTag("CloudVideoDownloadActivity", "onInfo : " + info);
        }
    }
}
