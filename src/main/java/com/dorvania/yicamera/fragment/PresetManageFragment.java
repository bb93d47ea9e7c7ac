/*
 * Shows a camera's PTZ presets as a four-column thumbnail grid and manages them. Outside edit
 * mode, tapping a thumbnail moves the camera to that preset. A delayed poll then waits for the
 * camera to settle at the preset, asks the host activity for a snapshot, and stores it as the new
 * thumbnail. In edit mode, taps toggle a selection, and the confirmed selection is deleted one
 * preset at a time, each callback starting the next. presetList, selectedList, editMode and
 * deleteIndex are shared by these paths. Thumbnail paths live in PreferenceManager under the key
 * uid + "PRESET_IMAGE_URL" + preset id.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.PresetRecord;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PresetManageFragment extends BaseUiFragment implements View.OnClickListener, BaseRecyclerAdapter.ItemClickListener {

    private DeviceInfo deviceInfo;
    /**
     * The host activity when it implements PhotoViewController. Without it, no snapshot is taken
     * and thumbnails never update.
     */
    private PhotoViewController listener;
    private AntsCamera camera;
    private CameraCommandHelper commandHelper;
    private String uid;

    private RecyclerView recyclerView;
    private BaseRecyclerAdapter photoAdapter;
    private RelativeLayout titleLayout;
    private RelativeLayout editTitleLayout;
    private RelativeLayout deleteLayout;
    private RelativeLayout emptyLayout;
    private ImageView editImage;
    private TextView cancelTv;
    private TextView chooseTv;
    private TextView deleteTv;
    /**
     * Position in selectedList of the preset whose delete command is in flight.
     */
    private int deleteIndex;
    private boolean editMode;
    private List<PresetRecord> presetList = new ArrayList<PresetRecord>();
    private List<Integer> presetIds = new ArrayList<Integer>();
    /**
     * pollRunnable first runs 3000 ms after a tap, then every 1000 ms until pollCount reaches
     * maxPollCount. With 20 runs, the last one comes about 3 + 19 = 22 s after the tap.
     */
    private int pollCount = 0;
    private int maxPollCount = 20; // 最多重试20次
    /**
     * pollRunnable reads this field on each run, so it always uses the most recently tapped
     * record.
     */
    private PresetRecord selectedPreset;
    private Handler handler = new Handler();

    private List<PresetRecord> selectedList = new ArrayList<PresetRecord>();
    /**
     * Set when a deletion would leave cruise running in preset mode with fewer than two presets.
     * After the last successful delete, the camera is then switched to mode 1.
     */
    private boolean pendingCruiseReset;

    public static PresetManageFragment newInstance(String uid) {
        PresetManageFragment fragment = new PresetManageFragment();

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preset_manage, container, false);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If uid is empty, camera stays null and refreshPresets returns early, leaving the grid
        // unfilled.
        uid = getArguments().getString("uid");

        if (!TextUtils.isEmpty(uid)) {
            deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            commandHelper = camera.getCommandHelper();
        }

        initViews(view);
        refreshPresets();
    }

    private void initViews(View view) {
        editImage = view.findViewById(com.dorvania.yicamera.yilife.R.id.imageEdit);
        titleLayout = view.findViewById(R.id.rlTitlePreset);
        editTitleLayout = view.findViewById(R.id.rlTitlePresetEdit);
        emptyLayout = view.findViewById(R.id.rlPresetEmpty);
        cancelTv = view.findViewById(R.id.cancelTv);
        chooseTv = view.findViewById(R.id.choosTv);
        deleteTv = view.findViewById(R.id.imageDelete);
        deleteLayout = view.findViewById(R.id.rlDelete);
        recyclerView = view.findViewById(R.id.presetRecyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);

        photoAdapter = new BaseRecyclerAdapter(R.layout.preset_grid_item_photo) {
            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                PresetRecord info = presetList.get(position);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.getImageView(R.id.ivImage).getLayoutParams();
                // A 16:9 height for a quarter-width cell. For example, screenWidth 1080 gives 270
                // * 9 / 16 = 151 in integer math.
                layoutParams.height = (ScreenUtils.screenWidth / 4) * 9 / 16;
                holder.findView(R.id.ivImage).setLayoutParams(layoutParams);
                // The deleted flag marks a record as selected for deletion and shows the overlay.
                if (info.deleted) holder.findView(R.id.select).setVisibility(View.VISIBLE);
                else
                    holder.findView(R.id.select).setVisibility(View.GONE);
                AntsLog.d("PresetManageFragment", "info.filePath : " + info.filePath);
                ImageLoader.displayCenterCrop(getActivity(), info.filePath, holder.getImageView(R.id.ivImage), R.drawable.img_camera_pic_def);
            }

            @Override
            public int getItemCount() {
                return presetList.size();
            }
        };
        photoAdapter.setOnItemClickListener(this);

        recyclerView.setAdapter(photoAdapter);
        chooseTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        editImage.setOnClickListener(this);
        deleteTv.setOnClickListener(this);
    }

    @Override
    public void onItemClick(View view, int position) {
        selectedPreset = presetList.get(position);
        AntsLog.d("PresetManageFragment", "onItemClick, position:" + position + ", presetPhotoInfo:" + selectedPreset.toString());
        if (!editMode) {
            commandHelper.callUserPtzPreset(selectedPreset.preset);
            // Clearing any earlier chain before posting keeps only one poll sequence running and
            // restarts its count at zero.
            stopPolling();
            handler.postDelayed(pollRunnable, 3000);
        } else {
            selectedPreset.deleted = !selectedPreset.deleted;
            if (selectedPreset.deleted) selectedList.add(selectedPreset);
            else selectedList.remove(selectedPreset);
            // The label flips to "select none" only when every preset is selected, and Delete is
            // enabled whenever at least one is.
            if (selectedList.size() == presetList.size())
                chooseTv.setText(R.string.alert_select_none);
            else
                chooseTv.setText(R.string.alert_select_all);

            deleteTv.setEnabled((selectedList.size() > 0));

            photoAdapter.notifyDataSetChanged();
        }
    }

    private void stopPolling() {
        handler.removeCallbacks(pollRunnable);
        pollCount = 0;
    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollCount++;
            AntsLog.D("check update preset photo time : " + pollCount);
            updatePresetPhoto(selectedPreset);
            if (pollCount < maxPollCount) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void updatePresetPhoto(PresetRecord selectedPreset) {
        // The snapshot is taken only after the last frame shows the pan has stopped and the camera
        // is in preset state. Until then the run does nothing and the poll keeps retrying.
        if (camera.getLastAvFrame() == null || camera.getLastAvFrame().panState == null) return;
        if (camera.getLastAvFrame().panState.isPanMoving()) return;

        if (!camera.getLastAvFrame().panState.isPresetState()) return;
        AntsLog.d("PresetManageFragment", "update preset photo check");

        final PresetRecord record = selectedPreset;
        if (listener != null) {
            listener.setSnapCallback(new PhotoView.PhotoSnapCallback() {
                @Override
                public void onSnap(Bitmap bitmap) {
                    // A null bitmap ends polling without touching the stored thumbnail.
                    if (bitmap == null) {
                        stopPolling();
                        return;
                    }
                    AntsLog.D("update preset photo");
                    FileUtils.saveBitmapAsync(bitmap, Boolean.FALSE, getActivity(), new FileUtils.PathCallback() {
                        @Override
                        public void onPathReady(String filePath) {
                            // The old thumbnail file for this preset is removed before the new
                            // path replaces it under the same key.
                            File file = new File(PreferenceManager.getInstance().getPresetImageUrl(uid + "PRESET_IMAGE_URL" + record.preset));
                            FileUtils.deleteRecursively(file);

                            PreferenceManager.getInstance().setPresetImageUrl(uid + "PRESET_IMAGE_URL" + record.preset, filePath);
                            stopPolling();
                            refreshPresets();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.dorvania.yicamera.yilife.R.id.imageEdit:
                editMode = true;
                if (listener != null)
                    listener.refresh();
                editTitleLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.INVISIBLE);
                deleteTv.setEnabled(false);
                break;
            case R.id.choosTv:
                // The branch is chosen by the label's current text. selectedList is cleared first
                // so that selecting all adds no duplicates.
                if (chooseTv.getText().toString().equals(getString(R.string.alert_select_all))) {
                    selectedList.clear();
                    chooseTv.setText(R.string.alert_select_none);
                    for (int i = 0; i < presetList.size(); i++) {
                        presetList.get(i).deleted = true;
                        selectedList.add(presetList.get(i));
                    }
                    deleteTv.setEnabled(true);
                } else {
                    clearSelection();
                }
                photoAdapter.notifyDataSetChanged();
                break;
            case R.id.cancelTv:
                exitEditMode();
                clearSelection();
                photoAdapter.notifyDataSetChanged();
                break;
            case R.id.imageDelete:
                if (selectedList.size() < 1) {
                    deleteTv.setEnabled(false);
                    return;
                }
                AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp pizInfo = camera.getCameraInfo().deviceInfo.pizInfo;
                // Deletion stops here, without a dialog, when the camera has reported no PTZ info.
                if (pizInfo == null) return;
                String msg = "";
                if (selectedList.size() == 1) {
                    msg = getString(R.string.camera_cruise_hint_preset_delete);
                } else if (selectedList.size() > 1) {
                    msg = String.format(getString(R.string.camera_cruise_hint_preset_delete2), selectedList.size());
                }

                pendingCruiseReset = false;
                // For example, with 3 presets and 2 selected, 1 would remain, which is below 2. If
                // cruise is on (curiseState 1) in preset mode 0, the stronger warning replaces the
                // message and the mode reset is scheduled.
                if ((presetList.size() - selectedList.size()) < 2) {
                    if (pizInfo.curiseState == 1 && pizInfo.cruiseMode == 0) {
                        pendingCruiseReset = true;
                        msg = String.format(getString(R.string.camera_cruise_hint_preset_delete3), selectedList.size());
                    }
                }

                getHelper().showConfirmDialog(msg, getString(R.string.cancel), getString(R.string.system_delete2), new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {

                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        // The deletion chain starts at the first selected preset. deletePreset
                        // moves on to the rest.
                        deleteIndex = 0;
                        ((BaseActivity) getActivity()).showLoading();
                        deletePreset(selectedList.get(deleteIndex));
                    }
                });
                break;
        }
    }

    private void deletePreset(final PresetRecord record) {
        // The flag is true only for the last preset in the selection. For example, with 3 selected
        // it is true only when deleteIndex is 2.
        commandHelper.delUserPtzPreset(record.preset, (deleteIndex == selectedList.size() - 1), new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp msg) {
                AntsLog.d("PresetManageFragment", "delete success : " + deleteIndex);
                File file = new File(record.filePath);
                FileUtils.deleteRecursively(file);
                // The preference key is built from the index in the response, not from
                // record.preset.
                PreferenceManager.getInstance().removePresetImageUrl(uid + "PRESET_IMAGE_URL" + (int) msg.presetIndex);
                deleteIndex++;
                if (deleteIndex < selectedList.size()) {
                    deletePreset(selectedList.get(deleteIndex));
                } else {
                    // Edit mode is left before refreshPresets, which returns early while editMode
                    // is true. The cruise mode reset runs only after every delete has succeeded.
                    exitEditMode();
                    clearSelection();
                    ((BaseActivity) getActivity()).dismissLoading();
                    refreshPresets();
                    if (pendingCruiseReset) {
                        setPtzPresetMode(1);
                        pendingCruiseReset = false;
                    }
                }
            }

            @Override
            public void onError(int error) {
                AntsLog.d("delete", "failure : " + error);
                exitEditMode();
                clearSelection();
                ((BaseActivity) getActivity()).dismissLoading();
                refreshPresets();
            }
        });
    }

    private void setPtzPresetMode(int mode) {
        if (commandHelper != null) {
            showLoading();
            // Sends the mode with a time of 0. Loading stays shown until the camera answers either
            // way.
            commandHelper.setPtzPresetModeAndTime(mode, 0, new CameraCommandHelper.OnCommandResponse<byte[]>() {
                @Override
                public void onResult(byte[] msg) {
                    dismissLoading();
                }

                @Override
                public void onError(int error) {
                    dismissLoading();
                    getHelper().showToast(R.string.set_failed);
                }
            });
        }
    }

    private void refreshPresets() {
        // Skipping the refresh during edit mode keeps the user's selection and deleted flags from
        // being wiped by a rebuild.
        if (editMode) return;

        if (camera == null) return;
        if (camera.getCameraInfo() == null) return;
        if (camera.getCameraInfo().deviceInfo == null) return;

        selectedList.clear();
        presetList.clear();
        presetIds = camera.getCameraInfo().deviceInfo.presets;
        if (presetIds == null || presetIds.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            editImage.setEnabled(false);
        } else {
            emptyLayout.setVisibility(View.GONE);
            editImage.setEnabled(true);
            for (int j = 0; j < presetIds.size(); j++) {
                AntsLog.d("PresetManageFragment", "Preset-Key : " + uid + "PRESET_IMAGE_URL" + String.valueOf(presetIds.get(j)));
                PresetRecord record = new PresetRecord();
                // Each record is rebuilt from the camera's preset ids. Its thumbnail path is read
                // from preferences, with deleted left unset.
                record.filePath = PreferenceManager.getInstance().getPresetImageUrl(uid + "PRESET_IMAGE_URL" + String.valueOf(presetIds.get(j)));
                record.preset = presetIds.get(j);

                presetList.add(record);
            }

            // Sorted with PresetRecord's own ordering, so grid positions follow that order rather
            // than the camera's list order.
            Collections.sort(presetList);
        }

        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so callers must redraw the grid themselves.
     */
    private void clearSelection() {
        selectedList.clear();
        chooseTv.setText(R.string.alert_select_all);
        for (int i = 0; i < presetList.size(); i++) presetList.get(i).deleted = false;
        deleteTv.setEnabled(false);
    }

    /**
     * Clears selectedList but not the records' deleted flags. Callers follow it with
     * clearSelection to reset both.
     */
    private void exitEditMode() {
        editMode = false;
        selectedList.clear();
        editTitleLayout.setVisibility(View.INVISIBLE);
        deleteLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectedList.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending poll so that no snapshot work runs after the fragment is gone.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PhotoViewController) {
            listener = (PhotoViewController) activity;
        }
    }

    /**
     * Entry point for the host. It does nothing while the user is selecting presets.
     */
    public void refreshIfNotEditing() {
        if (editMode) return;
        refreshPresets();
    }
}
