/*
 * Lets the user rename a camera. The page picks up the device in one of two ways, chosen by the
 * caller's CAMERA_SETTING_NAME_FROM flag: by uid from DeviceManager, or from a serialized
 * DeviceInfo extra. A three-column grid of preset names fills the edit box when a name is tapped.
 * Saving checks the text and sends it through DeviceManager.updateDevice. On success the page
 * closes with RESULT_OK, and it adds the new name only for callers that passed flag 0. A copy
 * action puts the device model on the clipboard, and the soft keyboard is requested 200 ms after
 * creation.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.CommonUtils;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

/**
 * 编辑昵称的界面
 *
 */
public class CameraChangeNameActivity extends SimpleBarRootActivity implements View.OnClickListener {
    /**
     * Loading-dialog id shared by showLoading and dismissLoading in changeName, so both callbacks
     * close the same dialog.
     */
    private final static int REQUEST_LOADING_ID = 1;

    private int pageFrom = 0;// 判断是哪个页面调用了本页面，分辨是为了做不同操作
    /**
     * Trimmed text from the latest save attempt.
     */
    public String newName;
    public String uid;
    /**
     * Device model, or "" when the model is empty; it is shown in the uid label.
     */
    public String deviceUid;

    protected DeviceInfo device;
    protected EditText nameEditText;

    protected TextView uidText;

    private RecyclerView nameListView;
    private GridLayoutManager layoutManager;
    String[] presetNames;
    private BaseRecyclerAdapter nameAdapter;

    private TextView copyText;

    /**
     * Launching intent kept from onCreate; when pageFrom is 0, changeName puts the new name into
     * it and returns it as the result.
     */
    private Intent intent;

    /**
     * Posts the delayed keyboard request; its callbacks are cleared in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * 保存名称
     */
    private void saveName() {
        // Trimming makes "  Cam  " save as "Cam" and turns whitespace-only input into "", which
        // fails the empty check below.
        newName = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            getHelper().showToast(R.string.cameraSetting_name_hint_empty);
            return;
        }
        if (device == null) {
            getHelper().showToast(R.string.cameraSetting_name_hint_changeFailed);
            return;
        }
        // An unchanged name closes the page without a network call and without setting a result.
        if (newName.equals(device.nickName)) {
            finish();
        } else {
            changeName(newName);
        }
    }

    private void setupNameList() {
        // Preset names come from a string array resource; in a 3-column grid, 7 names lay out as
        // rows of 3, 3 and 1.
        presetNames = getResources().getStringArray(R.array.array_camera_name_preset);
        layoutManager = new GridLayoutManager(this, 3);
        nameListView.setHasFixedSize(true);
        nameListView.setLayoutManager(layoutManager);

        nameAdapter = new BaseRecyclerAdapter(R.layout.item_camera_change_name) {
            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                final TextView nameView = holder.getTextView(R.id.tvCameraName);
                nameView.setText(presetNames[position]);

                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only copies the preset into the edit box; nothing is saved until
                        // btnSave.
                        nameEditText.setText(nameView.getText());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return presetNames.length;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public int getItemViewType(int position){
                // Each position gets its own view type, and RecyclerView pools holders by type, so
                // a holder is reused only at the position it was made for.
                return position;
            }
        };

        nameListView.setAdapter(nameAdapter);
    }

    private void changeName(final String name) {
        // Both callbacks dismiss this dialog before showing their outcome.
        showLoading(REQUEST_LOADING_ID);
        DeviceManager.getDeviceManager().updateDevice(device, name).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeFailure(OkHttpException e) {
                dismissLoading(REQUEST_LOADING_ID);
                getHelper().showToast(R.string.cameraSetting_name_hint_changeFailed);
            }

            @Override
            public void onSafeResponse(JSONObject result) {
                dismissLoading(REQUEST_LOADING_ID);
                StatisticHelper.reportClickEvent(CameraChangeNameActivity.this, StatisticHelper.ClickEvent.RENAME);
                // With flag 0 the name goes back in the CAMERA_SETTING_NAME extra. Any other
                // value, 1 or the -1 used when the extra is absent, returns a bare RESULT_OK.
                if (pageFrom == 0) {
                    intent.putExtra("CAMERA_SETTING_NAME", name);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                saveName();
                break;
            case R.id.cleanImage:
                nameEditText.setText("");
                break;
            case R.id.tvCopy:
                copyTextToClipboard();

                break;
            default:
                break;
        }
    }

    private void copyTextToClipboard() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies only a non-empty model; otherwise nothing is copied and no toast appears.
        if(device!= null && !TextUtils.isEmpty(device.model) ) {
            cmb.setText(device.model + "");
            Toast toast = Toast.makeText(this, getResources().getString(R.string.cameraSetting_name_hint_copySuccess), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_change_name);
        setTitle(R.string.pairing_succeed_deviceName);

        nameEditText = findViewById(R.id.edtNickName);
        uidText = findViewById(R.id.tvUID);
        copyText = findViewById(R.id.tvCopy);

        nameListView = findView(R.id.rvCameraNames);

        findView(R.id.btnSave).setOnClickListener(this);
        findView(R.id.cleanImage).setOnClickListener(this);
        copyText.setOnClickListener(this);

        setupNameList();

        intent = getIntent();
        if (intent != null) {
            uid = getIntent().getStringExtra("uid");
            // Flag 1 looks the device up by uid, flag 0 reads the serialized extra, and a missing
            // flag (-1) leaves device null, so saveName later shows the change-failed toast.
            pageFrom = intent.getIntExtra("CAMERA_SETTING_NAME_FROM", -1);
            if (pageFrom == 1) {
                device = DeviceManager.getDeviceManager().getDeviceByUid(uid);
            } else if (pageFrom == 0) {
                device = (DeviceInfo) intent.getSerializableExtra("DEVICE_INFORMATION");
            }
            AntsLog.d("CameraChangeNameActivity", "pageFrom=" + pageFrom + " mDevice=" + device);
            if (device != null) {
                nameEditText.setText(device.nickName);
                // Places the cursor after the existing nickname.
                nameEditText.setSelection(nameEditText.getText().length());
                deviceUid = TextUtils.isEmpty(device.model) ? "" : device.model;
                uidText.setText(getString(R.string.system_number) + ": " + deviceUid);
                AntsLog.d("CameraChangeNameActivity", "mDevice.UID=" + device.uid + " AntsUtil.showDeviceId(mDevice.UID, true)=" + CommonUtils.showDeviceId(device.uid, true));
            } else {
                // With no device the label falls back to the raw uid extra.
                uidText.setText(getString(R.string.system_number) + ": " + uid);
            }
        }
        // After 200 ms, asks the input method to show the keyboard for the focused view; any
        // exception is caught and printed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(getCurrentFocus(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending keyboard request so it does not run after the page is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

}
