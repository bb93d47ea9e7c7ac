/*
 * Edits a doorbell camera's motion detection settings: four detection area flags and a three-step
 * sensitivity. onCreate resolves the device and its camera from the uid extra, sizes the
 * background and wires the seek bar and area view. onResume then asks the camera for its current
 * mode and fills the view, seek bar and cached preferences from the reply. Each area tap or seek
 * bar release stores the value under uid-based preference keys and pushes area plus sensitivity to
 * the camera through triggerPirUpdate.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.CameraManagerProxy
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.util.ImageLoader
import com.dorvania.yicamera.view.DetectAreaView
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.log.AntsLog
import java.io.File

class CameraDetectAreaActivity : SimpleBarRootActivity(){

    private val logTag = "CameraDetectArea"
    var deviceUid: String = ""
        private set
    /**
     * Holds the camera value (3, 5 or 10), not the seek bar position.
     */
    private var sensitivity = 3
    /**
     * Indexes 0 to 3 map to the preference key suffixes _1 to _4.
     */
    private var area = booleanArrayOf(false, false, false, false)

    lateinit var antsCamera: AntsCamera

    /**
     * Expects at least four entries, since indexes 0 to 3 are read directly.
     */
    private fun onAreaSelected(zs: BooleanArray) {
        area = zs
        findViewById<TextView>(R.id.selectNoTip).visibility = if(area[0] || area[1] || area[2] || area[3]) View.GONE else View.VISIBLE

        PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_"+deviceUid+"_1", area[0])
        PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_"+deviceUid+"_2", area[1])
        PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_"+deviceUid+"_3", area[2])
        PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_"+deviceUid+"_4", area[3])

        // Sends straight away with the current sensitivity, so each tap reaches the camera on its
        // own.
        triggerPirUpdate()
    }

    private fun triggerPirUpdate() {
        // Results are only logged; a failed send leaves the preferences and view already updated.
        antsCamera.commandHelper.setDoorBellPirMode(area, sensitivity.toByte(), object:
            CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp> {
            override fun onResult(data: AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp?) {
                Log.d(logTag, "setDoorBellPirMode onResult: success")
            }

            override fun onError(error: Int) {
                Log.e(logTag, "setDoorBellPirMode onResult: error $error")
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_detect_area)
        setTitle(R.string.door_bell_detect_area)

        deviceUid = intent.getStringExtra("uid") ?: ""
        if(TextUtils.isEmpty(deviceUid)) {
            Log.e(logTag, "onCreate: uid is null")
            finish()
            return
        }

        // A missing device finishes the activity and returns from onCreate through the run block.
        antsCamera = CameraManagerProxy.getCamera((DeviceManager.getInstance().getDeviceByUid(deviceUid) ?: run { finish(); return }).toP2PDevice())

        // The background keeps a 646:362 aspect ratio across the screen width
        var screenWidth = ScreenUtils.helper.getScreenWidth(this)
        // Integer math truncates: a screen 1080 wide gives 1080*362/646 = 605.
        var screenHeight = screenWidth*362/646

        findViewById<ImageView>(R.id.ivBg).layoutParams = RelativeLayout.LayoutParams(screenWidth, screenHeight)
        findViewById<RelativeLayout>(R.id.llBg).layoutParams = LinearLayout.LayoutParams(screenWidth, screenHeight)
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                AntsLog.d(logTag, "---------------progress = $progress")
                // Progress 0 maps to 3, 1 to 5 and 2 to 10. The reverse mapping in onResume must stay
                // in step with this.
                sensitivity = when(progress) {
                    1 -> 5
                    2 -> 10
                    else -> 3
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                AntsLog.d(logTag, "---------------onStartTrackingTouch =")
            }

            // Saving and sending only on release means a drag sends one command, not one per step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                AntsLog.d(logTag, "---------------onStopTrackingTouch = ")
                // Sensitivity is stored under the _4 suffix key, the same key onResume writes.
                PreferenceManager.getInstance().putInt("DEVICE_AREA_SENSITY_"+deviceUid+"_4", sensitivity)
                triggerPirUpdate()
            }
        })

        val deviceInfo = DeviceManager.getInstance().getDeviceByUid(deviceUid)
        val path = deviceInfo?.getNickname()
        // uri is either the default drawable id or a file URI, and the image loader accepts both;
        // the default drawable also serves as the placeholder.
        val uri =  if (!File(path!!).exists()) R.drawable.bg_detect_area else "file://$path"
        ImageLoader.displayWithCacheStrategy(this, uri, findViewById<ImageView>(R.id.ivBg),R.drawable.bg_detect_area)

        findViewById<DetectAreaView>(R.id.vDetectArea).setIDetectAreaClickListener { onAreaSelected(it) }
    }

    override fun onResume() {
        super.onResume()

        // The loading indicator stays up until the camera answers through either callback.
        showLoading()
        antsCamera.commandHelper.getDoorBellPirMode(object : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp>{
            override fun onResult(data: AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp?) {
                dismissLoading()
                // A null reply only hides the loading indicator and keeps the current state.
                data ?: return
                area = data.area
                // The hint shows only when no area is selected.
                findViewById<TextView>(R.id.selectNoTip).visibility = if(area[0] || area[1] || area[2] || area[3]) View.GONE else View.VISIBLE

                PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_"+deviceUid+"_1", area[0])
                PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_"+deviceUid+"_2", area[1])
                PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_"+deviceUid+"_3", area[2])
                PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_"+deviceUid+"_4", area[3])
                PreferenceManager.getInstance().putInt("DEVICE_AREA_SENSITY_"+deviceUid+"_4", data.pirSensity)

                findViewById<DetectAreaView>(R.id.vDetectArea).setArea(area)
                // Reverses the seek bar mapping. Any value other than 10 or 5, say 7, lands on
                // position 0, which the listener maps to 3 when it next runs.
                when(data.pirSensity) {
                    10 -> findViewById<SeekBar>(R.id.seekBar).setProgress(2)
                    5 -> findViewById<SeekBar>(R.id.seekBar).setProgress(1)
                    else -> findViewById<SeekBar>(R.id.seekBar).setProgress(0)
                }
            }

            override fun onError(error: Int) {
                dismissLoading()
                Log.e(logTag, "getDoorBellPirMode onResult: error $error")
            }
        })
    }
}
