/*
 * Shows a camera's scene modes as a selectable list, plus an always-on recording switch, and sends
 * the user's choices to the camera as commands. At view creation the rows are built from resource
 * arrays, then loadDeviceInfo fetches or reuses the device info, and updateState uses it to mark
 * the selected row, rebuild the custom time-period JSON and set the switch. Picking a row calls
 * setSceneMode. Editing periods goes through CameraAlarmCustomizeActivity and comes back through
 * onActivityResult into applyTimePeriods. Toggling the switch or tapping the battery or warning
 * views runs fetchState, which joins a realtime-state query and a cloud check before acting.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmCustomizeActivity;
import com.dorvania.yicamera.activity.cloud.MonitoringConditionActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ItemInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.kami_h5.KamiH5Activity;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.RxEventBus;
import com.syvolin.base.model.FlagHolder;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LineDividerDecoration;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneFragment extends BaseUiFragment implements BaseRecyclerAdapter.ItemClickListener, zjSwitch.OnSwitchChangedListener {

    private static final String TAG = " SceneFragment";

    private AntsCamera camera;
    private RecyclerView recyclerView;
    private List<ItemInfo> sceneModes = new ArrayList<>();
    private String uid;
    private zjSwitch alwaysRecordingSwitch;
    private PhotoViewController callback;
    private AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp;
    Disposable disposable;
    private ImageView monitoringWarnView;
    private boolean supportAllDay = false;
    private boolean chargerPlugged = false;
    private Runnable timeoutRunnable = null;
    // [0]: realtime state handled, [1]: cloud support checked
    private boolean[] loadingFlags = new boolean[]{false, false};
    private DeviceInfo deviceInfo;
    private String timePeriodsJson;

    /**
     * Each row's size holds the scene-mode number sent to the camera by setSceneMode. A size of 2
     * marks the custom-schedule row, which alone shows the schedule link.
     */
    private BaseRecyclerAdapter adapter = new BaseRecyclerAdapter(R.layout.item_scene_mode) {
        @Override
        public void bindItem(SparseViewHolder holder, int position) {
            ItemInfo itemInfo = sceneModes.get(position);
            holder.getTextView(com.syvolin.cloud.R.id.tvSelect).setSelected(itemInfo.selected);
            holder.getTextView(com.syvolin.cloud.R.id.tvSelect).setText(itemInfo.title);
            if (itemInfo.size == 2) {
                holder.findView(R.id.llMyTime).setVisibility(View.VISIBLE);
                // The listener is cleared in the else branch because recycled holders may have
                // carried the schedule row's click handler.
                holder.findView(R.id.llMyTime).setOnClickListener(clickListener);
                holder.getTextView(R.id.tvMySchedule).setText(R.string.system_close);
            } else {
                holder.findView(R.id.llMyTime).setVisibility(View.GONE);
                holder.findView(R.id.llMyTime).setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return sceneModes.size();
        }
    };


    /**
     * The battery view and the warning icon both run fetchState with isBattery true, which ends by
     * opening the monitoring-condition screen rather than sending a command.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvAbout:
                    KamiH5Activity.Companion.start(getActivity(),
                            null,
                            KamiH5Activity.Companion.getScenePage());
                    break;
                case R.id.tvBattery:
                case R.id.ivMonitoringWarn:
                    fetchState(true, false);
                    break;
                case R.id.llMyTime:
                    // The current periods JSON is passed along so the editor starts from the
                    // camera's periods; its result returns through onActivityResult.
                    Intent intent = new Intent(getActivity(), CameraAlarmCustomizeActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("Timeperiods", timePeriodsJson);
                    intent.putExtra("INTENT_FROM", 1);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_TIME);


                    StatisticHelper.reportYiEventSuccess(getActivity().getApplicationContext(), YiEvent.Kami_camera_W10modeScheduleSetting);
                    break;
            }
        }
    };


    /**
     * The uid travels in the arguments bundle so it survives fragment recreation; onViewCreated
     * reads it back.
     */
    public static SceneFragment newInstance(String uid) {
        Bundle args = new Bundle();
        args.putString("uid", uid);
        SceneFragment fragment = new SceneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribing here, before any view exists, is why the event handler null-checks
        // monitoringWarnView.
        subscribeMonitoringEvent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene, container, false);
    }


    /**
     * Only used to match the schedule editor's result in onActivityResult to the launches from the
     * click listener and the dialog.
     */
    private final static int REQUEST_CODE_SELECT_TIME = 2023;

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        recyclerView = findView(R.id.rvSceneMode);
        findView(R.id.tvAbout).setOnClickListener(clickListener);
        findView(R.id.tvBattery).setOnClickListener(clickListener);


        if (getArguments() != null) {
            uid = getArguments().getString("uid");
        }
        // A null device leaves camera unset, so loadDeviceInfo returns early and the list shows no
        // selection.
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);

        String[] items = getResources().getStringArray(R.array.array_scene_mode);
        int[] itemInts = getResources().getIntArray(R.array.array_scene_mode_int);

        // Devices for which isD201 is true use their own pair of arrays. Each string is paired
        // with the int at the same index, so the two arrays in a pair must be equally long.
        if (deviceInfo != null && deviceInfo.isD201()) {
            items = getResources().getStringArray(R.array.array_scene_mode_d201);
            itemInts = getResources().getIntArray(R.array.array_scene_mode_int_d201);
        }
        for (int i = 0; i < items.length; i++) {
            sceneModes.add(new ItemInfo(items[i], itemInts[i]));
        }

        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new LineDividerDecoration(getContext(), getResources().getColor(R.color.line_color)));
        adapter.notifyDataSetChanged();

        alwaysRecordingSwitch = findView(R.id.swhAlwaysRecording);
        alwaysRecordingSwitch.setOnSwitchChangedListener(this);

        monitoringWarnView = findView(R.id.ivMonitoringWarn);
        monitoringWarnView.setOnClickListener(clickListener);

        // Runs after the rows exist, because updateState writes into sceneModes and the switch.
        loadDeviceInfo();
    }

    /**
     * Turns the camera's time plans into the JSON string handed to the schedule editor. A null or
     * empty list yields an empty string, which onItemClick treats as no periods set; two plans
     * yield an array of two objects with starttime, endtime, enable and repeatday.
     */
    private void timePlansToJson(List<AVIOCTRLDEFs.SceneTimePlan> timePlans) {
        JSONArray ret = new JSONArray();
        try {
            if (timePlans != null) {
                for (AVIOCTRLDEFs.SceneTimePlan sceneTimePlan : timePlans) {
                    JSONObject js = new JSONObject();
                    js.put("starttime", sceneTimePlan.starttime);
                    js.put("endtime", sceneTimePlan.endtime);
                    js.put("enable", sceneTimePlan.enable);
                    js.put("repeatday", sceneTimePlan.repeatday);
                    ret.put(js);
                }
            } else {
                AntsLog.d(TAG, " generateRepeatDays: timePlans == null");
            }
            if (ret.length() > 0) {
                timePeriodsJson = ret.toString();
            } else {
                timePeriodsJson = "";
            }
            AntsLog.d(TAG, " generateRepeatDays: " + timePeriodsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, final int index) {
        // The index selects the statistics event below, while the row's size selects the mode sent
        // to the camera.
        ItemInfo itemInfo = sceneModes.get(index);


        // The custom schedule mode needs time periods before it can be selected
        if (itemInfo.size == 2 && TextUtils.isEmpty(timePeriodsJson)) {
            getHelper().showDialog(R.string.camera_w10_setPeriod, R.string.system_cancel, R.string.system_goSet, true, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {

                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    Intent intent = new Intent(getActivity(), CameraAlarmCustomizeActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("Timeperiods", timePeriodsJson);
                    intent.putExtra("INTENT_FROM", 1);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_TIME);
                }
            });
            return;
        }

        // Tapping the already-selected row sends nothing and only reports the statistics event.
        // The loading shown here is dismissed by setSceneMode's callbacks.
        if (!itemInfo.selected) {
            showLoading();
            setSceneMode(itemInfo.size);
        }
        switch (index) {
            case 0:
                StatisticHelper.reportYiEventSuccess(getActivity().getApplicationContext(), YiEvent.Kami_camera_W10modeSchedule);
                break;
            case 1:
                StatisticHelper.reportYiEventSuccess(getActivity().getApplicationContext(), YiEvent.Kami_camera_W10modePIROn);
                break;
            case 2:
                StatisticHelper.reportYiEventSuccess(getActivity().getApplicationContext(), YiEvent.Kami_camera_W10modePIROff);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSwitchChanged(zjSwitch switchView, boolean isChecked) {
        // The switch is reset at once; it only shows on again when a device response with
        // run_always equal to 1 reaches updateState.
        alwaysRecordingSwitch.setChecked(false);
        fetchState(false, isChecked);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // callback stays null unless the host activity implements PhotoViewController, and then
        // loadDeviceInfo queries the camera itself.
        if (activity instanceof PhotoViewController) {
            callback = (PhotoViewController) activity;
        }
    }

    public void loadDeviceInfo() {
        if (deviceInfo == null) {
            return;
        }
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());

        // Cached device info from the camera object is used directly when present, avoiding a
        // round trip.
        deviceInfoResp = camera.getCameraInfo().deviceInfo;
        if (deviceInfoResp != null) {
            updateState(deviceInfoResp);
        } else {
            if (callback != null) {
                callback.show();
            } else {
                showLoading();
                // The connection is refreshed before the getDeviceInfo command is sent. Both
                // callbacks dismiss the loading shown just above.
                camera.connectWithUpdateNonce();
                camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
                        dismissLoading();
                        AntsLog.d(TAG, " getDeviceInfo: " + data);
                        deviceInfoResp = data;
                        updateState(deviceInfoResp);
                    }

                    @Override
                    public void onError(int error) {
                        dismissLoading();
                    }
                });
            }
        }
    }

    /**
     * For D201 devices mode 1 is shown on the row of mode 0. For example, a reported work_mode of
     * 1 selects the row whose size is 0, and every other row is cleared.
     */
    private void updateSelectedMode(int sceneMode) {
        if (deviceInfo != null && deviceInfo.isD201() && sceneMode == 1) {
            sceneMode = 0;
        }

        for (ItemInfo sceneMode_ : sceneModes) {
            sceneMode_.selected = (sceneMode_.size == sceneMode);
        }
        adapter.notifyDataSetChanged();
    }

    public void updateState(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
        AntsLog.d(TAG, " updateState: " + deviceInfoResp);
        if (deviceInfoResp != null) {
            // Period label and JSON are rebuilt before the selection so that the custom row's
            // state and timePeriodsJson match the same response.
            updateTimePlanLabel(deviceInfoResp.work_mode_plan_time);
            timePlansToJson(deviceInfoResp.work_mode_plan_time);

            updateSelectedMode(deviceInfoResp.work_mode);
            alwaysRecordingSwitch.setChecked(deviceInfoResp.run_always == 1);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned Timeperiods extra is the JSON array written by the editor, in the same
        // shape that timePlansToJson produces.
        if (requestCode == REQUEST_CODE_SELECT_TIME && resultCode == Activity.RESULT_OK) {
            String repeatDays = data.getStringExtra("Timeperiods");
            AntsLog.d(TAG, " onActivityResult repeatDays: " + repeatDays);
            applyTimePeriods(repeatDays);
        }
    }

    /**
     * Parses the editor's JSON back into time plans and sends them to the camera. Invalid JSON is
     * caught before showLoading, so nothing is sent and no spinner is left open.
     */
    private void applyTimePeriods(final String rawRepeatDays) {
        try {
            List<AVIOCTRLDEFs.SceneTimePlan> timePlans = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(rawRepeatDays);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject js = jsonArray.optJSONObject(i);
                AVIOCTRLDEFs.SceneTimePlan plan = new AVIOCTRLDEFs.SceneTimePlan();
                // Start and end values are narrowed to a byte, so only values from 0 to 127
                // survive unchanged; for instance 300 becomes 44.
                plan.starttime = (byte) js.optInt("starttime");
                plan.endtime = (byte) js.optInt("endtime");
                plan.enable = (js.optBoolean("enable"));
                plan.repeatday = (js.optString("repeatday"));
                timePlans.add(plan);
            }
            showLoading();
            camera.connect();
            camera.getCommandHelper().setSceneModeCustomTimeperiod(timePlans, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
                    updateTimePlanLabel(data.work_mode_plan_time);
                    deviceInfoResp = data;
                    // A non-empty list is stored as the new periods JSON and loading ends here. An
                    // empty list clears the periods and switches to mode 0, whose own callbacks
                    // then dismiss the loading.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        dismissLoading();
                        timePeriodsJson = rawRepeatDays;
                    } else {
                        // No periods left: fall back to the first scene mode
                        timePeriodsJson = "";
                        setSceneMode(0);
                    }
                }

                @Override
                public void onError(int error) {
                    dismissLoading();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires at least one row in sceneModes, since it always writes the summary of row 0, which
     * onViewCreated fills.
     */
    private void updateTimePlanLabel(List<AVIOCTRLDEFs.SceneTimePlan> timePlans) {
        String valueStr = getString(R.string.system_close);
        sceneModes.get(0).summary = valueStr;
    }

    /**
     * Listens for FlagHolder events on the main thread and shows the warning icon while the flag
     * is true. The subscription lives from onCreate until onDestroy disposes it.
     */
    private void subscribeMonitoringEvent() {
        disposable = RxEventBus.getInstance().toObservable(FlagHolder.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<FlagHolder>() {
            @Override
            public void accept(FlagHolder monitoringExceptionEvent) throws Exception {
                if (monitoringWarnView != null) {
                    if (monitoringExceptionEvent.isFlag()) {
                        monitoringWarnView.setVisibility(View.VISIBLE);
                    } else {
                        monitoringWarnView.setVisibility(View.GONE);
                    }
                }
                AntsLog.d(TAG, "----- monitoringExceptionEvent.isFlag() : " + monitoringExceptionEvent.isFlag());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void setMonitoringState(boolean isChecked) {
        // The switch state is sent as 1 or 0. On success the reply goes through updateState, which
        // is what sets the switch to the camera's actual run_always value.
        camera.getCommandHelper().setSceneModeMonitoringState(isChecked ? 1 : 0, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
                updateState(data);
            }

            @Override
            public void onError(int error) {
                getHelper().showMessage(R.string.set_failed);
            }
        });
    }


    /**
     * Connects first so the command has a session to travel on. Success shows a message and moves
     * the selection to the requested mode; failure leaves the old selection as it was.
     */
    private void setSceneMode(final int sceneMode) {


        camera.connect();
        camera.getCommandHelper().setSceneMode(sceneMode, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
                dismissLoading();
                getHelper().showMessage(R.string.system_settingSuccess);
                updateSelectedMode(sceneMode);
            }

            @Override
            public void onError(int error) {
                dismissLoading();
                getHelper().showMessage(R.string.system_settingFailed);
            }
        });
    }

    /**
     * Both flags are cleared before either check starts, so results from an earlier run cannot
     * count toward this one. The cloud check finishes at once, so completion waits on the realtime
     * query or its timeout.
     */
    private void fetchState(final boolean isBattery, final boolean isChecked) {
        loadingFlags[0] = false;
        loadingFlags[1] = false;
        showLoading();
        queryRealtimeState(isBattery, isChecked);
        checkCloudSupport(isBattery, isChecked);
    }


    /**
     * The runnable is kept in a field so that either response can cancel it. After 5000 ms without
     * an answer it uses the cached charger state and completes the realtime half.
     */
    private void queryRealtimeState(final boolean isBattery, final boolean isChecked) {
        // Falls back to the cached device info if the camera does not answer in time
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (deviceInfoResp != null) {
                    chargerPlugged = (deviceInfoResp.charger_plugin == 1);
                }
                loadingFlags[0] = true;
                finishLoadIfReady(isBattery, isChecked);
            }
        };
        getHandler().postDelayed(timeoutRunnable, 5000L);
        // A null result or an error also falls back to the cached charger_plugin value. If no
        // cached info exists, chargerPlugged keeps its previous value.
        camera.getCommandHelper().getRealtimeState(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp data) {

                if (data != null) {
                    chargerPlugged = (data.charger_plugin == 1);
                } else {
                    if (deviceInfoResp != null) {
                        chargerPlugged = (deviceInfoResp.charger_plugin == 1);
                    }
                }
                // If the timeout already fired and finishLoadIfReady cleared both flags, this late
                // reply sets only flag 0, so the action does not run a second time.
                loadingFlags[0] = true;
                getHandler().removeCallbacks(timeoutRunnable);
                finishLoadIfReady(isBattery, isChecked);
            }

            @Override
            public void onError(int error) {
                if (deviceInfoResp != null) {
                    chargerPlugged = (deviceInfoResp.charger_plugin == 1);
                }
                loadingFlags[0] = true;
                finishLoadIfReady(isBattery, isChecked);
                getHandler().removeCallbacks(timeoutRunnable);
            }
        });
    }

    private void checkCloudSupport(final boolean isBattery, final boolean isChecked) {
        // Reads all-day cloud support for this uid synchronously from CloudManager, so flag 1 is
        // always set before the realtime reply arrives.
        supportAllDay = CloudManager.getInstance().getDeviceCloudInfo(uid).isSupportAllDay();
        loadingFlags[1] = true;
        finishLoadIfReady(isBattery, isChecked);
    }

    /**
     * Runs the chosen action once both halves are done, and clears the flags first so it runs only
     * once per fetchState.
     */
    private void finishLoadIfReady(final boolean isBattery, final boolean isChecked) {
        if (loadingFlags[0] && loadingFlags[1]) {
            loadingFlags[0] = false;
            loadingFlags[1] = false;
            dismissLoading();
            if (isBattery) {
                openMonitoringCondition();
            } else {
                // Always-on monitoring needs both power and all-day cloud support
                if (!chargerPlugged || !supportAllDay) {
                    if (isChecked) {
                        alwaysRecordingSwitch.setChecked(false);
                        openMonitoringCondition();
                    } else {
                        setMonitoringState(isChecked);
                    }

                } else {
                    setMonitoringState(isChecked);
                }
            }
        }
    }

    /**
     * Passes the freshly gathered power and cloud flags so the condition screen can show which
     * requirement is missing. It needs deviceInfo to be non-null for its uid.
     */
    private void openMonitoringCondition() {
        Intent intent = new Intent(getActivity(), MonitoringConditionActivity.class);
        intent.putExtra("DEVICE_POWER", chargerPlugged);
        intent.putExtra("DEVICE_CLOUD", supportAllDay);
        intent.putExtra("DEVICE_UID", deviceInfo.uid);
        startActivity(intent);
    }


}
