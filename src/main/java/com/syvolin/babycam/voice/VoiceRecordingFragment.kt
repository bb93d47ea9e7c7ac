/*
 * Runs a bottom dialog that records one mono AAC clip from the microphone, then lets the user play
 * it back, rename it and upload it. The state field drives the flow: onClick and the auto-stop
 * timer move it between RECORD_NONE, RECORDING and RECORD_DONE, and updateView turns the current
 * value into one of three layouts. startRecording only acts when state is already RECORDING, and
 * stopRecording only when it is RECORD_DONE, so every caller sets state before calling them.
 * Saving happens in two steps: the file is uploaded first, then the voice record carrying the
 * returned URL, and only after that is the callback told and the dialog dismissed. onPause ends
 * any recording, cancels the timer and releases the player, and onResume redraws the screen and
 * creates a new timer.
 */
package com.syvolin.babycam.voice

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle

import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.babycam.R
import com.syvolin.babycam.view.CustomMediaController
import com.syvolin.babycam.view.RecordingTimeSlider
import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.FileUtils
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.util.permission.PermissionHelper
import com.syvolin.base.util.permission.PermissionListener
import com.syvolin.log.AntsLog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

/**
 * onCreateDialog registers the class as the click listener on several views, and onClick tells
 * them apart by comparing view identity.
 */
class VoiceRecordingFragment : DialogFragment(), View.OnClickListener {

    private lateinit var recordAgain: TextView
    private lateinit var saveRecord: TextView
    private lateinit var recordStatus: ImageView
    private lateinit var playControl: ImageView
    private lateinit var totalProgress: TextView
    private lateinit var playProgress: SeekBar
    private lateinit var currentProgress: TextView
    private lateinit var close: ImageView
    private lateinit var recordName: TextView
    private lateinit var recordDetail: RelativeLayout
    private lateinit var title: TextView
    private lateinit var recordingHint: TextView
    private lateinit var recording: RelativeLayout
    private lateinit var description: TextView
    private lateinit var slider: RecordingTimeSlider
    private lateinit var renameButton: TextView

    /**
     * Subscriptions bound through this provider are disposed at ON_PAUSE, so an upload still
     * running when the dialog pauses delivers no result to its consumers.
     */
    protected val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(
            this@VoiceRecordingFragment, Lifecycle.Event.ON_PAUSE
        )
    }
    /**
     * Null between onPause and the next onResume or recording start; startRecording creates one if
     * it finds none.
     */
    private var maxRecordTimeTimer: Timer? = null
    /**
     * Both managers are lateinit and are filled by the injection call in onCreate, so they must
     * not be read before that call.
     */
    lateinit var userManager: UserSettings
    lateinit var babyVoiceManager: BabyVoiceManager
    /**
     * The clip being recorded or just recorded. Each recording start replaces it with a new
     * instance, and rename, playback and save all read it.
     */
    var babyVoice: BabyVoice? = null
    private var mediaController: CustomMediaController? = null
    /**
     * Set by callers before startRecording and stopRecording, because both methods check it and
     * return early on the wrong value.
     */
    var state: State = State.RECORD_NONE
    /**
     * Start time of the latest recording. The timer task compares it with its own captured copy to
     * tell whether its recording is still the current one.
     */
    private var startRecordTimestamp: Long = 0

    /**
     * Formats seconds as mm:ss with two-digit fields. For example, 125 gives minutes 2 and seconds
     * 5, shown as 02:05, and minutes above 99 print in full.
     */
    private fun getProgress(totalSeconds: Int): String {
        val formatter = DecimalFormat("00")
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return formatter.format(minutes) + ":" + formatter.format(seconds)
    }

    enum class State {
        //未开始录制
        RECORD_NONE,

        //正在录制
        RECORDING,

        //录制完成
        RECORD_DONE
    }


    /**
     * Non-null only from startRecording until stopRecording finishes or its failure branch runs.
     */
    private var recorder: MediaRecorder? = null

    /**
     * Returns early unless state is RECORDING. Builds a new BabyVoice named with the current
     * milliseconds, places its .aac file in the audio cache path, records 16 kHz mono AAC in an
     * ADTS stream, starts the slider, then schedules the auto-stop.
     */
    private fun startRecording() {
        if (this.state != State.RECORDING) return
        //创建记录文件
        babyVoice = BabyVoice()
        babyVoice?.name = "baby_audio_" + System.currentTimeMillis()
        filename = FileUtils.getAudioCachePath(getActivity()!!.baseContext, babyVoice?.name.toString() + ".aac")
        val file = File(filename)
        // Creates any missing cache directories, because the recorder cannot open an output file
        // inside a folder that does not exist.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        AntsLog.d(TAG, "recording file $filename")
        this.recorder = MediaRecorder()
        // MediaRecorder needs the audio source before the output format, the encoder and output
        // file after the format, and prepare before start, and the calls below keep that order.
        this.recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        this.recorder?.setAudioSamplingRate(16000)
        this.recorder?.setAudioChannels(1)
        this.recorder?.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        this.recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        this.recorder?.setOutputFile(filename)
        this.recorder?.prepare()
        this.recorder?.start()
        slider.start()

        // The timer task below captures this local copy. Every start writes a new value to
        // startRecordTimestamp, so a task left over from an earlier recording sees a mismatch and
        // does nothing.
        val startTimestamp = System.currentTimeMillis()
        startRecordTimestamp = startTimestamp
        babyVoice?.createTime = startTimestamp
        babyVoice?.path = filename
        babyVoice?.userid = userManager.getAccountInfo().getUserId()
        // Runs on the timer thread after MAX_LENGTH ms. The state check and flip, the recorder
        // stop and the view update are posted to the UI thread. onPause cancels the timer, so a
        // pending auto-stop is dropped once the fragment pauses.
        (maxRecordTimeTimer ?: Timer().also { maxRecordTimeTimer = it }).schedule(object : TimerTask() {
            override fun run() {
                getActivity()!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Both checks are needed. If a user records, stops after 10 s and records
                        // again, the first task is still pending, and without the timestamp check
                        // it would cut the second recording short.
                        if (this@VoiceRecordingFragment.state != State.RECORDING || startRecordTimestamp != startTimestamp) return
                        // State is flipped first because stopRecording returns at once unless it
                        // reads RECORD_DONE.
                        this@VoiceRecordingFragment.state = State.RECORD_DONE
                        this@VoiceRecordingFragment.stopRecording()
                        updateView(this@VoiceRecordingFragment.state)
                    }
                })
            }

        }, MAX_LENGTH)
    }

    /**
     * Acts only when state is already RECORD_DONE. If stop throws, the recorder is released and
     * state falls back to RECORD_NONE, so the caller's updateView shows the start screen. On
     * success it records the file size and the length in seconds on babyVoice, then releases the
     * recorder.
     */
    fun stopRecording() {
        if (this.state != State.RECORD_DONE) {
            return
        }
        try {
            this.recorder?.stop()
        } catch (e: RuntimeException) {
            AntsLog.e(TAG, "recorder stop failed, no data recorded")
            this.recorder?.reset()
            this.recorder?.release()
            this.recorder = null
            slider.stop()
            this.state = State.RECORD_NONE
            return
        }
        slider.stop()

        babyVoice?.let {
            if (it!=null) {
                var fileInputStream = FileInputStream(File(babyVoice?.path))
                // available() on a freshly opened file stream serves as the size in bytes, and use
                // closes the stream afterwards.
                fileInputStream.use { babyVoice?.fileSize = it.available() }
            }
        }

        val mMetadataRetriever = MediaMetadataRetriever()
        mMetadataRetriever.setDataSource(babyVoice!!.path)
        if (babyVoice != null) {
            // The duration metadata is in milliseconds and integer division truncates, so a clip
            // of 4,800 ms is stored with length 4.
            val length = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            babyVoice?.length = length.toInt() / 1000
        }
        mMetadataRetriever.release()

        // reset returns the recorder to idle before release, and clearing the field keeps later
        // calls from reaching a released recorder.
        this.recorder?.reset()
        this.recorder?.release()
        this.recorder = null
    }

    override fun onClick(view: View) {
        if (view == recordStatus) {
            // The selected flag is toggled first and then read as the user's intent. Selected
            // while in RECORD_NONE means start, and unselected while RECORDING means stop. Any
            // other combination changes no state, and updateView resets the flag to match the
            // state.
            recordStatus.setSelected(!recordStatus.isSelected())
            if (recordStatus.isSelected() && state === State.RECORD_NONE) {
                // With the permission held, recording starts at once. Otherwise, on API 23 and
                // later, a request goes out with code 11. The grant callback repeats the start and
                // calls updateView itself, because the updateView at the end of this branch has
                // already run with state still RECORD_NONE.
                if (PermissionHelper.checkPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
                    this.state = State.RECORDING
                    startRecording()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionHelper.forActivity(getActivity())
                        .requestPermissions(getActivity(), 11, object : PermissionListener {
                            override fun onPermissionGranted(requestCode: Int) {
                                this@VoiceRecordingFragment.state = State.RECORDING
                                startRecording()
                                updateView(this@VoiceRecordingFragment.state)
                            }

                            override fun onPermissionsDenied(requestCode: Int, deniedPermissions: List<String?>?) {
                                Toast.makeText(getContext(), "Has no permission", Toast.LENGTH_LONG).show()
                            }
                        }, Manifest.permission.RECORD_AUDIO)
                } else {
                    Toast.makeText(getContext(), "Has no permission", Toast.LENGTH_LONG).show()
                }
            } else if (!recordStatus.isSelected() && state === State.RECORDING) {
                // Same order as the timer path: RECORD_DONE is set before stopRecording, which can
                // still put state back to RECORD_NONE if stop fails.
                this.state = State.RECORD_DONE
                stopRecording()
            }
            updateView(this.state)
        } else if (view == renameButton) {
            // Builds a separate bottom dialog for renaming the current clip. Name length is
            // measured in gbk bytes, where ASCII letters take one byte and Chinese characters two.
            val dialog = Dialog(getContext()!!)
            @SuppressLint("InflateParams") val view: View =
                LayoutInflater.from(getActivity()).inflate(R.layout.dialog_baby_voice_rename, null)
            // useChinaServer follows the isNotificationEnabled setting, and it only changes the
            // limit label and how the counter is shown.
            var useChinaServer = false
            val userSettings = BaseApplication.instance
                .getAppComponent()
                .userSettings()
            if (userSettings.isNotificationEnabled) {
                useChinaServer = true
            }

            // This local MAX_LENGTH shadows the class field of the same name and only sets the
            // limit label, 15 or 30. The checks below always compare against 30 bytes.
            var MAX_LENGTH = -1
            if (useChinaServer)
                MAX_LENGTH = 15
            else
                MAX_LENGTH = 30
            dialog.setContentView(view)

            val etName: EditText = view.findViewById(R.id.rename)
            etName.setText(babyVoice?.name.toString())
            val reminder: TextView = view.findViewById(R.id.reminder)
            val number: TextView = view.findViewById(R.id.number)
            val maxNumber: TextView = view.findViewById(R.id.maxLength)
            maxNumber.setText("/" + MAX_LENGTH)
            etName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // More than 30 bytes shows the reminder and turns the counter red. With
                // useChinaServer, the counter shows half the byte count: 10 Chinese characters
                // give 20 bytes, shown as 10 against /15. Otherwise the raw byte count is shown
                // against /30.
                override fun afterTextChanged(s: Editable?) {
                    var string = s!!.toString()
                    var bytes = string.toByteArray(Charset.forName("gbk"))
                    var len = bytes.size
                    if (len > 30) {
                        reminder.visibility = View.VISIBLE
                        number.setTextColor(Color.parseColor("#ffff0000"))
                    } else {
                        reminder.visibility = View.INVISIBLE
                        number.setTextColor(Color.parseColor("#ff9b9b9b"))
                    }

                    if (useChinaServer) {
                        number.setText((len / 2).toString())
                    } else {
                        number.setText(len.toString())
                    }
                }
            })
            view.findViewById<TextView>(R.id.save).setOnClickListener { v: View? ->
                val name: String = view.findViewById<EditText>(R.id.rename).getText().toString()
                val bytes = name.toByteArray(Charset.forName("gbk"))
                // Empty names and names over 30 gbk bytes are refused whatever limit label is
                // shown. An accepted name only changes babyVoice in memory and redraws the view.
                if (bytes.size > 30 || bytes.isEmpty()) {
                    Toast.makeText(
                        getContext()!!,
                        getString(R.string.baby_voice_manage_rename_over_remind),
                        Toast.LENGTH_LONG
                    )
                        .show()
                } else {
                    babyVoice!!.name = name
                    dialog.dismiss()
                    updateView(state)
                }
            }
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(dialog: DialogInterface?) {
                    // setText ran before the watcher was added, so the counter for the initial
                    // name is filled here, using the same halving rule.
                    var bytes = babyVoice?.name?.toByteArray(Charset.forName("gbk"))
                    if (useChinaServer) {
                        number.setText((bytes!!.size / 2).toString())
                    } else {
                        number.setText(bytes!!.size.toString())
                    }
                }
            })
            val window = dialog.window
            val lp = window?.attributes
            lp?.gravity = Gravity.BOTTOM
            lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // horizontalMargin is a fraction of the screen width, so 7 dp in pixels is divided by
            // the width in pixels. For example, 21 px on a 1080 px screen gives about 0.019.
            lp?.horizontalMargin =
                ScreenUtils.dpToPxInt(7.0f, getActivity()!!).toFloat() / getActivity()!!.resources.displayMetrics.widthPixels
            window?.attributes = lp
            dialog.show()
        } else if (view == recordAgain) {
            // Only returns to the start screen. The previous babyVoice and its file stay until the
            // next recording replaces babyVoice.
            this.state = State.RECORD_NONE
            updateView(this.state)
        } else if (view == saveRecord) {
            // Disabled to block repeat taps, and only onUploadFailed enables it again. The first
            // upload returns a URL string, and an empty string counts as failure. The callback and
            // dismissal then run on either Boolean result. Only errors in either step, or the
            // empty URL, reach onUploadFailed.
            saveRecord.setEnabled(false)
            babyVoiceManager.uploadBabyVoiceData(babyVoice!!.path)
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .`as`(
                    AutoDispose.autoDisposable(
                        scopeProvider
                    )
                )
                .subscribe(
                    Consumer<String> { s ->
                        if (s.length == 0) {
                            onUploadFailed()
                            return@Consumer
                        }
                        babyVoice!!.url = s
                        babyVoiceManager.uploadBabyVoice(babyVoice!!)
                            .observeOn(
                                AndroidSchedulers.mainThread()
                            )
                            .`as`(
                                AutoDispose.autoDisposable(
                                    scopeProvider
                                )
                            )
                            .subscribe(
                                Consumer<Boolean> { aBoolean ->
                                    if (aBoolean) AntsLog.d(TAG, "upload succes")
                                    if (callback != null) callback!!.onDismiss()
                                    dismiss()
                                },
                                Consumer<Throwable> { onUploadFailed() }
                            )
                    },
                    Consumer<Throwable> { onUploadFailed() }
                )
        } else if (view == close) {
            // After a finished recording, closing asks for confirmation when the host is a
            // BaseActivity. Only the left button dismisses, and the right one leaves the dialog
            // open. In any other state or host, the dialog closes at once.
            if (state === State.RECORD_DONE && getActivity() is BaseActivity) {
                (getActivity() as BaseActivity).getHelper()
                    .showConfirmDialog(
                        R.string.baby_voice_manage_save_popup_head,
                        R.string.baby_voice_manage_save_popup_content,
                        R.string.baby_voice_manage_save_popup_button1,
                        R.string.baby_voice_manage_save_popup_button2,
                        object : OnDialogButtonClickListener {
                            override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
                                dismiss()
                            }

                            override fun onDialogRightBtnClick(dialog: SimpleDialog?) {}
                        })
            } else {
                dismiss()
            }
        }
    }

    /**
     * Shared by both upload steps' error paths and the empty-URL case. Enabling save again lets
     * the user retry.
     */
    private fun onUploadFailed() {
        saveRecord.setEnabled(true)
        Toast.makeText(getContext(), "Upload failed", Toast.LENGTH_LONG).show()
    }

    /**
     * Called only when the save flow completes, never when the dialog is closed without saving.
     */
    var callback: Callback? = null

    interface Callback {
        fun onDismiss()
    }

    /**
     * Injection has to run here, before onCreateDialog and any click, because the lateinit
     * managers are read by the recording and save paths.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BabyModuleManager.babyCamComponent.inject(this)
    }

    /**
     * The lateinit view fields are assigned only here, so every method that touches them needs the
     * dialog to have been created first.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(getActivity())
        // Get the layout inflater
        @SuppressLint("InflateParams") val inflater = getActivity()!!.layoutInflater
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.fragment_baby_voice_recording, null)
        builder.setView(view)
        saveRecord = view.findViewById(R.id.saveRecord)
        recordAgain = view.findViewById(R.id.recordAgain)
        recordStatus = view.findViewById(R.id.recordStatus)
        playControl = view.findViewById(R.id.playControl)
        totalProgress = view.findViewById(R.id.totalProgress)
        playProgress = view.findViewById(R.id.playProgress)
        close = view.findViewById(R.id.close)
        currentProgress = view.findViewById(R.id.currentProgress)
        renameButton = view.findViewById(R.id.renameButton)
        recordName = view.findViewById(R.id.recordName)
        recordDetail = view.findViewById(R.id.recordDetail)
        title = view.findViewById(R.id.title)
        recordingHint = view.findViewById(R.id.recordingHint)
        recording = view.findViewById(R.id.recording)
        description = view.findViewById(R.id.description)
        slider = view.findViewById(R.id.slider)
        recordStatus.setOnClickListener(this)
        renameButton.setOnClickListener(this)
        playControl.setOnClickListener(this)
        saveRecord.setOnClickListener(this)
        recordAgain.setOnClickListener(this)
        close.setOnClickListener(this)
        // Sets the underline flag on the paint of the record-again text, and invalidate redraws it
        // with that flag.
        recordAgain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG)
        recordAgain.getPaint().setAntiAlias(true)
        recordAgain.invalidate()
        return builder.create()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        AntsLog.d(TAG, "onHiddenChanged $hidden")
    }

    /**
     * A recording still in progress is ended here, so leaving the screen keeps what was captured.
     * State becomes RECORD_DONE, or RECORD_NONE if stop fails, and onResume draws it. The timer
     * and player are released and nulled, so resume must build new ones.
     */
    override fun onPause() {
        super.onPause()
        if (state === State.RECORDING) {
            state = State.RECORD_DONE
            stopRecording()
        }
        if (maxRecordTimeTimer != null) {
            maxRecordTimeTimer?.cancel()
            maxRecordTimeTimer = null
        }
        if (mediaController != null) {
            mediaController?.release()
            mediaController = null
        }
    }

    override fun onResume() {
        super.onResume()
        updateView(state)
        // A cancelled java.util.Timer cannot schedule again, so each resume creates a fresh one,
        // unless a recording started before the resume (a permission granted through the prompt,
        // which pauses the screen) has already made one.
        if (maxRecordTimeTimer == null) maxRecordTimeTimer = Timer()
    }

    /**
     * Sizes the window at each start: aligned to the bottom, full width, 456 dp tall, with no side
     * margin and a rounded white background.
     */
    override fun onStart() {
        super.onStart()
        val lp = dialog!!.window!!.attributes
        lp.gravity = Gravity.BOTTOM
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ScreenUtils.dpToPxInt(456.0f, getContext()!!)
        lp.horizontalMargin = 0f
        dialog!!.window!!.attributes = lp
        dialog!!.window!!.setBackgroundDrawableResource(R.drawable.bg_upside_corner16_white)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Start screen: the description and an unselected record button are shown, while details, save
     * and the recording panel are hidden.
     */
    fun showInitView() {
        description.visibility = View.VISIBLE
        description.setText(R.string.baby_voice_manage_record_content)
        recordingHint.visibility = View.GONE

        recordDetail.visibility = View.GONE
        recordStatus.visibility = View.VISIBLE
        recordStatus.setSelected(false)

        saveRecord.visibility = View.GONE

        recording.visibility = View.GONE
        close.visibility = View.VISIBLE
    }

    /**
     * Done screen: the record button is hidden, and the details, save and close are shown along
     * with the clip's name and a player for its file.
     */
    fun showRecordDone() {
        description.visibility = View.VISIBLE
        description.setText(R.string.baby_voice_manage_save_content1)
        recordingHint.visibility = View.GONE

        recording.visibility = View.GONE

        recordDetail.visibility = View.VISIBLE
        recordStatus.visibility = View.GONE
        recordStatus.setSelected(false)

        saveRecord.visibility = View.VISIBLE
        close.visibility = View.VISIBLE
        if (babyVoice != null) {
            recordName.text = babyVoice?.name.toString()
            // A new controller is built each time the done view is shown. The previous one is
            // released first, and onPause releases the current one.
            mediaController?.release()
            mediaController = CustomMediaController(currentProgress, totalProgress, playProgress, playControl)
            mediaController?.setDataSource(babyVoice!!.path)
        } else {
            AntsLog.e(TAG, "record stop but baby voice is null!!!")
        }
    }

    /**
     * Hides close and save while recording, so the record button is the only way to stop. The
     * slider is reset each time this view is drawn.
     */
    fun showRecordingView() {
        description.visibility = View.GONE
        recordingHint.visibility = View.VISIBLE

        recordDetail.visibility = View.GONE
        recording.visibility = View.VISIBLE
        recordStatus.visibility = View.VISIBLE
        recordStatus.setSelected(true)

        saveRecord.visibility = View.GONE
        close.visibility = View.GONE

        slider.reset()

    }

    /**
     * The only place where state maps to a layout, so any state change that should be visible has
     * to be followed by a call here.
     */
    fun updateView(state: State) {
        when (state) {
            State.RECORD_NONE -> {
                showInitView()
            }
            State.RECORDING -> {
                showRecordingView()
            }
            State.RECORD_DONE -> {
                showRecordDone()
            }
        }
    }

    /**
     * Log tag used by every AntsLog call in the class.
     */
    val TAG: String = "VoiceRecordingFragment"

    // Maximum recording length in milliseconds
    private var MAX_LENGTH: Long = 5 * 60 * 1000L
    /**
     * File path of the current recording, set by startRecording and also copied into
     * babyVoice.path.
     */
    private var filename: String = ""
}
