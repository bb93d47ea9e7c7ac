/*
 * Lets the user name a newly paired gateway before leaving the pairing flow. It builds on
 * CameraChangeNameActivity and uses that class's name field, device, uid and loading helpers.
 * onCreate prefills a default name when no device is cached for uid and shows the did extra.
 * Saving needs a device object, so when none is set the device list is refreshed first and device
 * is looked up again by uid. Every exit, whether save, back, the navigation icon or a failed
 * lookup, ends in exitFlow, except a failed rename, which stays on screen with the old name
 * restored.
 */
package com.dorvania.yicamera.activity.n10.bind;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.CameraChangeNameActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Options;
import com.syvolin.base.http.okhttp.exception.OkHttpException;

import java.util.List;

import org.json.JSONObject;

public class GatewayRenameActivity extends CameraChangeNameActivity {

    /**
     * Taken from the did extra in onCreate; shown in uidText and copied by the tvCopy button.
     */
    private String deviceId;//设备DID
    /**
     * Read from the BIND_SWITCH_LIST extra and false when absent; passed on in the Options event
     * that exitFlow posts.
     */
    private boolean bindSwitchList;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cleanImage:
                nameEditText.setText("");
                break;
            case R.id.tvCopy:
                // 将文本内容放到系统剪贴板里。
                ClipboardManager  cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Concatenating with "" means a missing did is copied as the text "null" rather
                // than throwing.
                cm.setText("" + deviceId);
                Toast t = Toast.makeText(this, getResources().getString(R.string.cameraSetting_name_hint_copySuccess), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                break;
            case R.id.btnSave:
                // device comes from the parent class; while it is null, the list is fetched before
                // saving.
                if (device != null) {
                    saveGatewayName();
                }else{
                    fetchDeviceInfo();
                }
                break;
        }
    }

    private void fetchDeviceInfo() {
        showLoading(1);
        DeviceManager.getDeviceManager().getMyDeviceList().subscribe(new SafeObserver<List<DeviceInfo>>() {
            @Override
            public void onSafeFailure(OkHttpException e) {
                dismissLoading(1);
                // Failure and success are handled alike: either way device is looked up in
                // DeviceManager by uid, and with no match the flow exits without saving.
                device = DeviceManager.getDeviceManager().getDeviceByUid(uid);
                if (device != null) {
                    saveGatewayName();
                } else {
                    exitFlow();
                }
            }

            @Override
            public void onSafeResponse(List<DeviceInfo> response) {
                dismissLoading(1);
                device = DeviceManager.getDeviceManager().getDeviceByUid(uid);
                if (device != null) {
                    saveGatewayName();
                } else {
                    exitFlow();
                }
            }

        });
    }

    /**
     * Posts the Options event carrying bindSwitchList and 1, then finishAffinity closes this
     * activity and those below it in the task that share its affinity.
     */
    private void exitFlow() {
        EventBus.getInstance().post(new Options(bindSwitchList, 1));
        finishAffinity();
    }

    private void saveGatewayName() {
        newName = nameEditText.getText().toString().trim();
        // An empty name, or one equal to the current nickName, makes no server call; the flow just
        // exits.
        if (!TextUtils.isEmpty(newName) && !newName.equals(device.nickName)) {
            showLoading(1);
            DeviceManager.getDeviceManager().updateDevice(device, newName).subscribe(new SafeObserver<JSONObject>() {
                @Override
                public void onSafeFailure(OkHttpException e) {
                    dismissLoading(1);
                    // On failure the field reverts to the stored nickname and the screen stays
                    // open so the user can try again.
                    nameEditText.setText(device.nickName);
                    getHelper().showMessage(R.string.cameraSetting_name_hint_changeFailed);
                }

                @Override
                public void onSafeResponse(JSONObject response) {
                    dismissLoading(1);
                    // The local nickname changes only after the server accepts the new name.
                    device.nickName = newName;
                    exitFlow();
                    StatisticHelper.reportYiEventSuccess(getApplicationContext(), YiEvent.Kami_hub_settingDeviceName);
                }
            });
        } else {
            exitFlow();
        }
    }

    @Override
    public void onNavigationIconClick(View view) {
        exitFlow();
    }

    @Override
    public void onBackPressed() {
        // Back also goes through exitFlow, so the event is posted and the flow's activities close
        // instead of only this screen.
        exitFlow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.n10_gateway_name_modify);
        Intent intent = getIntent();
        bindSwitchList = intent.getBooleanExtra("BIND_SWITCH_LIST", false);
        nameEditText.setHint(R.string.cameraSetting_name_hint_input);
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        // With no cached device for uid, a default base-station name is prefilled; otherwise the
        // field keeps whatever the parent set.
        if (deviceInfo == null) {
            nameEditText.setText(R.string.pairing_device_catalog_basestation);
        }
        String name = nameEditText.getText().toString().trim();
        // A non-empty name gets focus, with the cursor placed at its end.
        if (!TextUtils.isEmpty(name)) {
            nameEditText.setFocusable(true);
            nameEditText.requestFocus();
            nameEditText.setSelection(name.length());
        }

        deviceId = getIntent().getStringExtra("did");
        if (!TextUtils.isEmpty(deviceId)) {
            uidText.setText(getString(R.string.system_number) + ": " + deviceId);
        }
    }
}
