package com.syvolin.yiplayer.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.bean.SimInfo
import com.dorvania.yicamera.l.a.Marker
import com.xiaomi.fastvideo.PhotoView
import com.syvolin.base.AppEventBus
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.bean.DeviceInfo
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.BitmapUtil2
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.util.ImageUtils
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import kotlinx.android.synthetic.main.fragment_player.*
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PlayerFragment : BaseUiFragment(),
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener,
    PlayerView,
    OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {

    private val cameraIndex: Int
    private val resolutionHigh: Int
    private val lowResolution: Int
    private val connectTimeoutMs: Long
    private var playMode = 0
    private var autoResolution = 0
    private var deviceUid: String? = null
    private var isLandscape = false
    private var cameraControlVisible = false
    private var cloudControlLandVisible = false
    private var cameraControlLandVisible = false
    private var lastProgress = 0
    /**
     * 开始录像的时间
     */
    private var recordStartTime = 0L
    private var albumTipPending = false
    private var lastTimestamp = 0L //视频时间
    private var simInfo: SimInfo? = null
    lateinit var equipmentInfo: DeviceInfo
    private lateinit var playerViewModel: PlayViewModel
    private var hideProgressTask: Runnable
    private val clearSeekTipTask: Runnable
    private val controlLayoutRunnable: Runnable
    private var playbackFragment: PlaybackFragment? = null

    private var resolutionPopup: PopupWindow? = null
    private var rotatePopup: PopupWindow? = null
    private var micPopup: PopupWindow? = null
    private var menuPopup: PopupWindow? = null

    private fun applyModeVisibility() {
        if (playMode == 0) {
            rlVideoView.visibility = View.VISIBLE
            rlCloudView.visibility = View.GONE
            videoPlayer.visibility = View.VISIBLE
            flCameraControl.visibility = View.VISIBLE
            flCloudControl.visibility = View.GONE
        } else {
            rlVideoView.visibility = View.GONE
            rlCloudView.visibility = View.VISIBLE
            flCameraControl.visibility = View.GONE
            // The cloud controls are hidden only when cloud info exists, has no video, and the
            // service is not checked. An empty uid or missing info shows them.
            if (!TextUtils.isEmpty(deviceUid) && CloudManager.getInstance().getDeviceCloudInfo(deviceUid!!) != null) {
                if (!CloudManager.getInstance().getDeviceCloudInfo(deviceUid!!)!!.hasVideo() && !CloudManager.getInstance().isServiceChecked) {
                    flCloudControl.visibility = View.GONE
                } else {
                    flCloudControl.visibility = View.VISIBLE
                }
            } else {
                flCloudControl.visibility = View.VISIBLE
            }
        }
        // Every mode switch hides all four timestamp labels.
        tvCameraTimestamp.visibility = View.GONE
        tvCameraTimestampLand.visibility = View.GONE
        tvCloudTimestamp.visibility = View.GONE
        tvCloudTimestampLand.visibility = View.GONE
    }

    private fun updateSeekBarProgress() {
        cameraVideoSeekBarLand.setProgress(lastTimestamp)
        // Removing the callback before posting keeps only one clear pending, so the tip clears one
        // second after the last update.
        handler.removeCallbacks(clearSeekTipTask)
        handler.postDelayed(clearSeekTipTask, 1000)
    }

    private fun showReconnectProgress() {
        AppLogger.errorWithTag("PlayerFragment", "reconnect, show progress")
        // The progress view is touched only on the UI thread.
        runOnUiThread(Runnable { showProgress() })
        playerViewModel.cancelLoading()
        // Re-posting restarts the timeout, so the progress hides connectTimeoutMs after the most
        // recent reconnect.
        handler.removeCallbacks(hideProgressTask)
        handler.postDelayed(hideProgressTask, connectTimeoutMs)
    }

    private fun updateRecordTime() {
        // This shows the time elapsed since recordStartTime, so that value must be set when
        // recording starts.
        val recordingTimeStr = DateUtils2.formatDuration(System.currentTimeMillis() - recordStartTime)
        tvRecordTime.text = recordingTimeStr
        tvRecordTimeLand.text = recordingTimeStr
    }

    private fun saveLastSnapshot2() {
        if (getHelper().isExternalStorageMounted) {
            var dir = Environment.getExternalStorageDirectory().absolutePath
            dir = "$dir/.yunyi/device_last_snapshot/"
            val f = File(dir)
            if (!f.exists()) {
                f.mkdirs()
            }
            // Without a player nothing is snapped, but the directory has already been created.
            val vPlayer = videoPlayer ?: return
            try {
                AntsLog.d("PlayerFragment", "saveLastSnapshot()")
                vPlayer.snap(object : PhotoView.PhotoSnapCallback {
                    override fun onSnap(b: Bitmap?) {
                        AntsLog.d("PlayerFragment", "start save bitmap !")
                        b ?: return
                        // Scaling, compressing and writing run on a separate thread, not in the
                        // snap callback.
                        Thread(Runnable {
                            AntsLog.d("PlayerFragment", "start save bitmap !")
                            var fos: FileOutputStream? = null
                            var fosBlur: FileOutputStream? = null
                            try {
                                val realbmp = BitmapUtil2.scaleBitmap(b, 640, 360)
                                // From here on only realbmp is used.
                                b.recycle()
                                // The nickname goes through snapshotFile, so a name that resolves
                                // outside dir throws. The catch below then skips the rest of the
                                // save.
                                fos = FileOutputStream(snapshotFile(dir, deviceInfo!!.nickname))
                                realbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                fos.flush()
                                // 同时保存一份模糊处理后的截图
                                if (deviceInfo!!.signalStrength == 1) {
                                    fosBlur = FileOutputStream(snapshotFile(dir, deviceInfo!!.alias))
                                    val blurbmp = ImageUtils.blur(realbmp, 40)
                                    blurbmp.compress(Bitmap.CompressFormat.JPEG, 100, fosBlur)
                                    fosBlur.flush()
                                    blurbmp.recycle()
                                }
                                realbmp.recycle()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                try {
                                    fos?.close()
                                    fosBlur?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                // This is posted from finally, so listeners hear of every attempt,
                                // even one that failed to write.
                                AppEventBus.getInstance().post(Marker())
                            }
                        }).start()
                    }
                })
            } catch (e: Error) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both paths are made canonical so that "..", "." and symbolic links are resolved before
     * comparing. The file is accepted only if it lies strictly below the directory. The added
     * separator stops a sibling such as "device_last_snapshot2" from matching, and it also rejects
     * the directory itself. Any other path throws IOException.
     */
    private fun snapshotFile(dir: String, path: String): File {
        val base = File(dir).canonicalFile
        val file = File(path).canonicalFile
        if (!file.path.startsWith(base.path + File.separator)) {
            throw IOException("Snapshot path outside $dir")
        }
        return file
    }

    private fun updateFlowInfo() {
        val simInfo = simInfo ?: return
        val tvFlowExpired = tvFlowExpired ?: return
        // lastUpdateTime is compared in seconds. Once it has passed in live mode (playMode 0),
        // playback stops and the expired notice stays clickable.
        if (System.currentTimeMillis() / 1000 > simInfo.lastUpdateTime) {
            tvFlowExpired.visibility = View.VISIBLE
            tvFlowExpired.setOnClickListener(this)
            if (playMode == 0) {
                playerViewModel.stopPlayback()
                hideProgress()
            }
        } else {
            tvFlowExpired.visibility = View.GONE
        }
        llFlow?.visibility = View.VISIBLE
        llFlowLand?.visibility = View.VISIBLE
        // This is a whole percent, with the zero check avoiding a divide by zero. For example,
        // subscriptionId 250 and dataUsage 1000 give 25.
        flowProgress?.progress = (if (simInfo.dataUsage == 0L) 0L else simInfo.subscriptionId * 100 / simInfo.dataUsage).toInt()
        flowProgressLand?.progress = (if (simInfo.dataUsage == 0L) 0L else simInfo.subscriptionId * 100 / simInfo.dataUsage).toInt()
        tvFlow?.text = formatSize(simInfo.subscriptionId) + "/" + formatSize(simInfo.dataUsage)
        // The landscape label mirrors the portrait text set just above.
        tvFlowLand?.text = tvFlow.text
    }

    /**
     * 通知媒体库扫描文件
     */
    private fun scanMediaFile(context: Context, outFile: String, isVideo: Boolean) {
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(File(outFile))
        context.sendBroadcast(intent)
    }

    private var screenReceiver: ScreenBroadcastReceiver? = null

    private class TextViewHolder {
        var textView: TextView? = null
    }

    private fun setCloseLayoutVisible(visible: Boolean) {
        if (visible) {
            llClose.visibility = View.VISIBLE
        } else {
            llClose.visibility = View.GONE
        }
    }

    private var tutorialUrl = "http://cdn.example/publicfiles/camera" + "/gesture/Camera_CloudStorage_Tutorial_" + "en_us.mp4"
}
