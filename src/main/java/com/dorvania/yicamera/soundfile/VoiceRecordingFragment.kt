/*
 * Records a microphone clip to an AAC file in the audio cache, lets the user play it back and name
 * it, and then uploads it, all inside a dialog docked to the bottom of the screen. A three-value
 * state (none, recording, done) drives the flow. Click handlers and lifecycle callbacks set the
 * state first and then call startRecording or stopRecording, which return early unless the state
 * already matches, and then updateViewForState redraws. A Timer that lives from onResume to
 * onPause ends each take after a fixed delay, and pausing also ends a take in progress. Saving
 * asks VoiceManager for an upload URL, uploads the Voice, and passes the result to
 * VoiceUploadCallback, which closes the dialog.
 */
package com.dorvania.yicamera.soundfile

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import com.dorvania.yicamera.base.UserManager
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.babycam.view.CustomMediaController
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.ImageUtils
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.util.permission.PermissionHelper
import com.syvolin.base.util.permission.PermissionListener
import com.syvolin.log.AntsLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.io.File
import java.io.FileInputStream
import java.util.Timer
import java.util.TimerTask

class VoiceRecordingFragment : DialogFragment(), View.OnClickListener {

    /**
     * Used for this class's log lines and also read by VoiceUploadCallback for its own logging.
     */
    val TAG = "VoiceRecordingFragment"
    /**
     * Assigned in onCreate from the instance kept for the current user account.
     */
    lateinit var voiceManager: VoiceManager
    lateinit var userManager: UserManager
    /**
     * Notified by VoiceUploadCallback just before it dismisses this dialog after an upload
     * attempt.
     */
    var dismissListener: DismissListener? = null

    /**
     * Subscriptions bound through AutoDispose are disposed at ON_PAUSE, so an upload result that
     * arrives after the dialog pauses is not delivered.
     */
    protected val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)
    }

    /**
     * Always assigned by callers before startRecording or stopRecording, because both check it and
     * do nothing unless it already holds their target value.
     */
    private var state: State = State.RECORD_NONE
    /**
     * Absolute path of the current take, built in startRecording from the Voice name plus ".aac".
     */
    private var audioPath: String = ""
    /**
     * Metadata of the current take; a new instance replaces it each time recording starts.
     */
    private var voice: Voice? = null
    private var recorder: MediaRecorder? = null
    /**
     * Created each time the done view is shown and released in onPause.
     */
    private var controller: CustomMediaController? = null
    /**
     * Non-null only between onResume and onPause. startRecording dereferences it with !!, so a
     * recording may only start while the fragment is resumed.
     */
    private var timer: Timer? = null
    private var recordStartTime: Long = 0
    /**
     * Maximum take length in milliseconds: the scheduled task ends a take 10200 ms, about 10.2
     * seconds, after it starts.
     */
    private var timerDelay: Long = 10200

    enum class State {
        RECORD_NONE, RECORDING,
        RECORD_DONE
    }

    /**
     * Builds a new Voice named doorbell_audio_<current millis> and records 16 kHz mono AAC into an
     * ADTS file at the cache path. It then fills in the Voice's time, path and account and arms
     * the automatic stop.
     */
    private fun startRecording() {
        if (state != State.RECORDING) {
            return
        }
        voice = Voice()
        voice?.name = "doorbell_audio_" + System.currentTimeMillis()
        audioPath = ImageUtils.getAudioCachePath(activity!!.baseContext, voice?.name + ".aac")
        val path = File(audioPath)
        // Creates any missing parent directories so the recorder can open the output file when
        // prepare runs.
        if (!path.parentFile.exists()) {
            path.parentFile.mkdirs()
        }
        AntsLog.d(TAG, "recording file $audioPath")
        recorder = MediaRecorder()
        // MediaRecorder requires this order: source, then output format, then encoder and output
        // file, then prepare, then start. Calling them out of order throws IllegalStateException.
        recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder?.setAudioSamplingRate(16000)
        recorder?.setAudioChannels(1)
        recorder?.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder?.setOutputFile(audioPath)
        recorder?.prepare()
        recorder?.start()
        slider.start()
        recordStartTime = System.currentTimeMillis()
        voice?.createTime = recordStartTime
        voice?.path = audioPath
        voice?.userid = userManager.userInfo.account
        // Recording stops by itself once the maximum length has passed
        val take = voice
        // Scheduled on the Timer created in onResume; onPause cancels that Timer, which drops a
        // stop that is still pending.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // State is checked and set on the UI thread, and only while this take is still
                // recording.
                activity!!.runOnUiThread {
                    if (state != State.RECORDING || voice !== take) return@runOnUiThread
                    state = State.RECORD_DONE
                    stopRecording()
                    updateViewForState(state)
                }
            }
        }, timerDelay)
    }

    /**
     * Finishes a take and records its size and duration. MediaRecorder reports duration in
     * milliseconds and it is truncated to whole seconds, so "10150" becomes 10.
     */
    private fun stopRecording() {
        if (state != State.RECORD_DONE) {
            return
        }
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            // Stopped before any data was recorded: the take is dropped.
            recorder?.release()
            recorder = null
            slider.stop()
            // Falling back to RECORD_NONE means a caller that redraws afterwards shows the initial
            // view instead of the playback view.
            state = State.RECORD_NONE
            return
        }
        slider.stop()
        // available() on a freshly opened local file gives its byte count, and use closes the
        // stream afterwards.
        voice?.fileSize = FileInputStream(File(voice?.path)).use { it.available() }
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(voice!!.path)
        voice?.length = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!) / 1000
        mmr.release()
        recorder?.reset() // You can reuse the object by going back to setAudioSource() step
        recorder?.release() // Now the object cannot be reused
        // Cleared so that onResume's recorder == null check can tell that no take is running.
        recorder = null
    }

    private lateinit var slider: RecordingTimeSlider
    private lateinit var recordStatus: ImageView
    private lateinit var recordAgain: TextView
    private lateinit var saveRecord: TextView
    private lateinit var close: ImageView
    private lateinit var playControl: ImageView
    private lateinit var currentProgress: TextView
    private lateinit var recordName: EditText
    private lateinit var totalProgress: TextView
    private lateinit var playProgress: SeekBar
    private lateinit var recording: RelativeLayout
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var recordDetail: RelativeLayout
    private lateinit var recordingHint: TextView

    /**
     * Shows exactly one of the three layouts; callers pass the current state after changing it.
     */
    fun updateViewForState(state: State) {
        when (state) {
            VoiceRecordingFragment.State.RECORD_NONE -> showInitView()
            VoiceRecordingFragment.State.RECORDING -> showRecordingView()
            VoiceRecordingFragment.State.RECORD_DONE -> showRecordDone()
        }
    }

    override fun onClick(v: View?) {
        when(v) {
            recordStatus -> {
                // The selection is toggled first, and the new selected flag together with the
                // state then decides whether to start or stop.
                recordStatus.isSelected = !recordStatus.isSelected
                if (recordStatus.isSelected && state == State.RECORD_NONE) {
                    // When permission is already held, recording starts at once; otherwise it is
                    // requested at runtime on Android M and above.
                    if (PermissionHelper.checkPermissions(context,
                                    android.Manifest.permission.RECORD_AUDIO)) {
                        state = State.RECORDING
                        startRecording()
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PermissionHelper
                                .forActivity(activity)
                                .requestPermissions(
                                        activity,
                                        11,
                                        object : PermissionListener {
                                            override fun onPermissionGranted(requestCode: Int) {
                                                state = State.RECORDING
                                                // A null timer means the fragment is paused. The
                                                // state stays RECORDING, and onResume then starts
                                                // the take because recorder is still null.
                                                if (timer != null) {
                                                    startRecording()
                                                    updateViewForState(state)
                                                }
                                            }

                                            override fun onPermissionsDenied(requestCode: Int, deniedPermissions: MutableList<String>?) {
                                                // The state is left at RECORD_NONE, so the user can
                                                // tap again to retry.
                                                Toast.makeText(context, "Has no permission", Toast.LENGTH_LONG).show()
                                            }
                                        },
                                        android.Manifest.permission.RECORD_AUDIO)
                    } else {
                        Toast.makeText(context, "Has no permission", Toast.LENGTH_LONG).show()
                    }
                } else if (!recordStatus.isSelected && state == State.RECORDING) {
                    state = State.RECORD_DONE
                    stopRecording()
                }
                // Runs after every branch, including while a permission request is still pending.
                // The state is still RECORD_NONE then, so showInitView clears the selection that
                // was just toggled on.
                updateViewForState(state)
            }
            recordAgain -> {
                // Returns to the initial view; voice still points at the previous take until
                // startRecording replaces it.
                state = State.RECORD_NONE
                updateViewForState(state)
            }
            saveRecord -> {
                // A blank name blocks saving without showing any message.
                if (TextUtils.isEmpty(recordName.text.toString())) {
                    return
                }
                voice?.run {
                    name = recordName.text.toString()
                }
                // Disabled so repeated taps cannot start parallel uploads, until the URL comes back
                // empty.
                saveRecord.isEnabled = false
                // Both steps are observed on the main thread and disposed on pause. A non-empty
                // URL is stored on the Voice before uploadVoice2 runs, and its Boolean result goes
                // to VoiceUploadCallback, which closes the dialog whether or not the upload
                // succeeded.
                voiceManager.getUploadUrl(voice!!.path).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(Consumer<String> { url ->
                    if (url!!.isEmpty()) {
                        saveRecord.isEnabled = true
                        Toast.makeText(context, "Upload failed", Toast.LENGTH_LONG).show()
                        return@Consumer
                    }
                    voice!!.url = url
                    voiceManager.uploadVoice2(voice!!).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider))
                            .subscribe(VoiceUploadCallback(this@VoiceRecordingFragment))
                })

            }
            close -> {
                // A confirmation is shown only when a finished take exists and the host is a
                // BaseActivity; in every other case the dialog closes at once.
                if (state == State.RECORD_DONE && activity is BaseActivity)
                {
                    (activity as BaseActivity).helper.showDialog(
                            com.dorvania.yicamera.R.string.baby_voice_manage_save_popup_head,
                            com.dorvania.yicamera.R.string.baby_voice_manage_save_popup_content,
                            com.dorvania.yicamera.R.string.baby_voice_manage_save_popup_button1,
                            com.dorvania.yicamera.R.string.baby_voice_manage_save_popup_button2,
                            object : OnDialogButtonClickListener {
                                // Deletes the take's file and then closes the dialog; any error
                                // from the delete is swallowed so that dismiss still runs.
                                override fun onDialogLeftBtnClick(simpleDialog: SimpleDialog) {
                                    try {
                                        File(voice!!.path).run {
                                            if (this.exists()) {
                                                this.delete()
                                            }
                                        }
                                    } catch (e: Exception) {
                                    }
                                    dismiss()
                                }

                                // The right button takes no action here, so the dialog stays open
                                // with the take kept.
                                override fun onDialogRightBtnClick(simpleDialog: SimpleDialog) {}

                            }
                    )
                }
                else
                    dismiss()
            }
            else -> {
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userManager = UserManager.getInstance()
        val uid = userManager.userInfo.userAccount
        // Each user account gets its own VoiceManager from getOrCreate.
        voiceManager = VoiceManager.getOrCreate(uid)
    }

    /**
     * Inflates the layout, keeps references to its views and routes the five clickable views to
     * onClick.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity!!.layoutInflater
        val rootView = inflater.inflate(com.dorvania.yicamera.R.layout.fragment_voice_recording, null)
        builder.setView(rootView)
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        saveRecord = rootView.findViewById(com.dorvania.yicamera.R.id.saveRecord)
        recordAgain = rootView.findViewById(com.dorvania.yicamera.R.id.recordAgain)
        recordStatus = rootView.findViewById(com.dorvania.yicamera.R.id.recordStatus)
        playControl = rootView.findViewById(com.dorvania.yicamera.R.id.playControl)
        totalProgress  = rootView.findViewById(com.dorvania.yicamera.R.id.totalProgress)
        playProgress = rootView.findViewById(com.dorvania.yicamera.R.id.playProgress)
        close = rootView.findViewById(com.dorvania.yicamera.R.id.close)
        currentProgress = rootView.findViewById(com.dorvania.yicamera.R.id.currentProgress)
        recordName = rootView.findViewById(com.dorvania.yicamera.R.id.recordName)
        recordDetail = rootView.findViewById(com.dorvania.yicamera.R.id.recordDetail)
        title = rootView.findViewById(com.dorvania.yicamera.R.id.title)
        recordingHint = rootView.findViewById(com.dorvania.yicamera.R.id.recordingHint)
        recording = rootView.findViewById(com.dorvania.yicamera.R.id.recording)
        description = rootView.findViewById(com.dorvania.yicamera.R.id.description)
        slider = rootView.findViewById(com.dorvania.yicamera.R.id.slider)
        recordStatus.setOnClickListener(this)
        playControl.setOnClickListener(this)
        saveRecord.setOnClickListener(this)
        recordAgain.setOnClickListener(this)
        close.setOnClickListener(this)
        // setFlags replaces every paint flag with underline only, so anti-aliasing is switched
        // back on right after.
        recordAgain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG)
        recordAgain.getPaint().setAntiAlias(true)
        recordAgain.invalidate()
        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        AntsLog.d(TAG, "onHiddenChanged $hidden")

    }


    /**
     * A take in progress is finished before the Timer is cancelled. The view is not redrawn here;
     * onResume redraws it from the resulting state.
     */
    override fun onPause() {
        super.onPause()
        // If fragment is paused, we just stop the ongoing recording
        if (state ==  State.RECORDING) {
            state = State.RECORD_DONE
            stopRecording()
        }
        timer?.cancel()
        timer = null
        // The controller is not cleared; on resume in the done state, showRecordDone builds a new
        // one.
        controller?.release()
    }

    /**
     * Redraws first, then creates the Timer that startRecording needs. A take is restarted only
     * when permission was granted while paused, which left the state RECORDING with no recorder.
     */
    override fun onResume() {
        super.onResume()
        updateViewForState(state)
        timer = Timer()
        if (state == State.RECORDING && recorder == null) {
            startRecording()
        }
    }

    override fun onStart() {
        super.onStart()
        // Docks the window to the bottom, full width and 470 dp tall, with a background rounded at
        // the top; touching outside it does not close it.
        dialog!!.window!!.run {
            val params = attributes
            params.gravity = Gravity.BOTTOM
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ScreenUtils.dpToPxInt(470f, this@VoiceRecordingFragment.context!!)
            params.horizontalMargin = 0f
            attributes = params
            setBackgroundDrawableResource(com.dorvania.yicamera.R.drawable.bg_upside_corner16_white)
        }
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Clears the name field, so a name typed for an earlier take is not carried over.
     */
    fun showInitView() {
        description.visibility = VISIBLE
        description.setText(com.dorvania.yicamera.R.string.baby_voice_manage_record_content)
        recordingHint.visibility = GONE
        recordDetail.visibility = GONE
        recordStatus.visibility = VISIBLE
        recordStatus.isSelected = false
        saveRecord.visibility = GONE
        recording.visibility = GONE
        close.visibility = VISIBLE
        recordName.setText("")
    }

    /**
     * Creates a fresh playback controller on the take's file each time the view is shown. If voice
     * is null, no controller is created and only an error is logged.
     */
    fun showRecordDone()
    {
        description.visibility = VISIBLE
        title.setText(com.dorvania.yicamera.R.string.baby_info_select_button_save)
        description.setText(com.dorvania.yicamera.R.string.baby_voice_manage_save_content1)
        recordingHint.visibility = GONE
        recording.visibility = GONE
        recordDetail.visibility = VISIBLE
        recordStatus.visibility = GONE
        recordStatus.isSelected = false
        saveRecord.visibility = VISIBLE
        close.visibility = VISIBLE
        voice?.let { _ ->
            this.controller = CustomMediaController(currentProgress, totalProgress,
                    playProgress, playControl).also { it.setDataSource(voice!!.path) }
        }?:run{
            AntsLog.e(TAG, "record stop but baby voice is null!!!");
        }
    }

    /**
     * Hides the close button while recording, so the only way out is to stop the take first.
     */
    fun showRecordingView() {
        title.setText(com.dorvania.yicamera.R.string.baby_voice_manage_record_head)
        description.visibility = GONE
        recordingHint.visibility = VISIBLE
        recordDetail.visibility = GONE
        recording.visibility = VISIBLE
        recordStatus.visibility = VISIBLE
        recordStatus.isSelected = true
        saveRecord.visibility = GONE
        close.visibility = GONE
        slider.reset()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Implemented by the host to learn when an upload attempt has finished and this dialog is
     * closing.
     */
    interface DismissListener {
        fun onDismiss()
    }


}
