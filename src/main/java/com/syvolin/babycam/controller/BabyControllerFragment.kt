/*
 * Drives a baby-monitor dashboard screen showing the baby profile and age, room temperature and
 * humidity, light and speaker state, a sleep-report digest, a diary digest and voice playback. The
 * presenter built in onCreate must hand itself back through setPresenter, because onResume and
 * most click paths read the lateinit presenter field. Data flows in through the update* and open*
 * callbacks. Most of them post their view changes with runOnUiThread. User input flows out through
 * onClick, which either calls a presenter method or starts another screen directly. The heart
 * button's selected state is broadcast as a MotionMagnificationEvent on the shared EventBus.
 */
package com.syvolin.babycam.controller

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvolin.babycam.BabyInfo
import com.syvolin.babycam.BabyInfoEditActivity
import com.syvolin.babycam.BabyVoicePlayListFragment
import com.syvolin.babycam.MotionMagnificationEvent
import com.syvolin.babycam.R
import com.syvolin.babycam.diary.BabyDiaryActivity
import com.syvolin.log.AntsLog
import com.syvolin.babycam.voice.BabyVoiceActivity
import com.syvolin.base.EventBus
import com.syvolin.base.glide.ImageLoader
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import kotlinx.android.synthetic.main.layout_baby_controller.*
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.DecimalFormat
import java.util.Calendar
import java.util.GregorianCalendar

class BabyControllerFragment : BaseUiFragment(), BabyControllerContract.View,
    View.OnClickListener {
    /**
     * Read from the "uid" argument in onCreate, where the !! makes a fragment created without it
     * throw; it also builds the per-device temperature-unit preference key.
     */
    private var uid: String? = null
    /**
     * Assigned only in setPresenter, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: BabyControllerContract.Presenter
    /**
     * Pads to two digits for getProgress, e.g. 5 becomes "05" and 75 stays "75".
     */
    private val format = DecimalFormat("00")
    /**
     * This code and REQUESTCODE_BABYCREATE let onActivityResult tell an edit apart from a create.
     */
    private val REQUESTCODE_BABYEDIT = 1101
    private val REQUESTCODE_BABYCREATE = 1102
    /**
     * Holds the last non-null info from updateBabyInfo; a later null update does not clear it, and
     * the diaryPanel click depends on it.
     */
    private var babyInfo: BabyInfo? = null

    private val TAG = "BabyControllerFragment"

    companion object {
        /**
         * Stores uid under "uid", the same key onCreate reads back; openVoice passes this same
         * bundle on to the playlist fragment.
         */
        fun getInstance(uid: String?): BabyControllerFragment {
            var fragment = BabyControllerFragment()
            var bundle = Bundle()
            bundle.putString("uid", uid)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = arguments?.getString("uid")
        // Starts with no baby selected; the fragment keeps only what the presenter later passes to
        // setPresenter.
        BabyControllerPresenter(uid!!, BabyInfo.BABYID_NOTSET).setView(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_baby_controller, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every clickable control shares this fragment as listener, and onClick tells them apart
        // by view identity.
        babyAvatar.setOnClickListener(this)
        babyNickname.setOnClickListener(this)
        babyAge.setOnClickListener(this)
        babyNotBind.setOnClickListener(this)
        lightSwitch.setOnClickListener(this)
        speakerSwitch.setOnClickListener(this)
        lightIcon.setOnClickListener(this)
        speakerIcon.setOnClickListener(this)
        reportPanel.setOnClickListener(this)
        voiceName.setOnClickListener(this)
        hintRecord.setOnClickListener(this)
        hintRecordBtn.setOnClickListener(this)
        voicePlayPause.setOnClickListener(this)
        diaryPanel.setOnClickListener(this)
        heartButton.setOnClickListener(this)

        diaryBabyNotSet.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The presenter restarts on each resume, and the heart selection is reset here without
        // posting a MotionMagnificationEvent.
        presenter.start()
        heartButton.isSelected = false
    }

    override fun onPause() {
        super.onPause()
        presenter.pause()
    }

    override fun setPresenter(presenter: BabyControllerContract.Presenter?) {
        // A null presenter throws here.
        this.presenter = presenter!!
    }

    override fun updateBabyInfo(babyInfo: BabyInfo?) {
        // An update that arrives while not resumed is dropped, not queued; unlike the other
        // updaters, this one runs on the calling thread.
        if (!isResumed) return
        // Null means no baby is linked: the avatar shows the "not set" drawable and the diary
        // counters are hidden.
        if (null == babyInfo) {
            babyNickname.visibility = View.GONE
            babyAge.visibility = View.GONE
            babyNotBind.visibility = View.VISIBLE
            ImageLoader.load(
                activity, R.drawable.baby_entrence_babyinfo_notset, babyAvatar
            )
            diaryBabyNotSet.visibility = View.VISIBLE
            diaryName.visibility = View.GONE
            diaryDigest.visibility = View.GONE
            newDiaryCount.visibility = View.GONE
        } else {
            this.babyInfo = babyInfo
            babyNickname.visibility = View.VISIBLE
            babyAge.visibility = View.VISIBLE
            babyNotBind.visibility = View.GONE
            babyInfo.loadAvatar(activity!!.baseContext, babyAvatar, true)
            babyNickname.text = babyInfo.nickName
            // A birthDay of 0 is treated as unknown and shows a generic label instead of an age.
            if (babyInfo.birthDay != 0L)
                babyAge.text = this.getAgeString(this.getAge(babyInfo.birthDay))
            else
                babyAge.setText(R.string.baby_entrance_baby_info)
            diaryBabyNotSet.visibility = View.GONE
            diaryName.visibility = View.VISIBLE
            diaryDigest.visibility = View.VISIBLE
            newDiaryCount.visibility = View.VISIBLE
        }
    }

    override fun updateTemprature(temperature: Int) {
        runOnUiThread {
            // 0: Fahrenheit, 1: Celsius
            var deviceTempUnit: Int = PreferenceManager.getInstance().getInt("${uid!!}_TEMP_UNIT", 1)
            when (deviceTempUnit) {
                0 -> {
                    // Integer math truncates: 25 gives 225/5+32 = 77, while 21 gives 189/5 = 37,
                    // then 69.
                    var data = ((temperature * 9) / 5) + 32
                    tempValue.text = data.toString()
                    tempUnit.text = getString(R.string.baby_camerasetting_temperatureunit_adjust_value1)
                }
                1 -> {
                    tempUnit.text = getString(R.string.baby_camerasetting_temperatureunit_adjust_value2)
                    tempValue.text = temperature.toString()
                }
            }
        }
    }

    override fun updateHumidity(humidity: Int) {
        runOnUiThread {
            humidValue.text = humidity.toString()
        }
    }

    override fun updateLightStatus(isOn: Boolean, value: Int) {
        runOnUiThread {
            lightSwitch.isSelected = isOn
            lightIcon.isSelected = isOn
            // The value is shown as a percentage, e.g. 40 becomes "40%".
            lightValue.text = "${value}%"
        }
    }

    override fun updateSpeakerStatus(isOn: Boolean, value: Int) {
        runOnUiThread {
            speakerSwitch.isSelected = isOn
            speakerValue.text = "${value}%"
        }
    }

    override fun updateReportDigest(hour: Int, minute: Int) {
        runOnUiThread {
            bedHour.text = hour.toString()
            bedMinute.text = minute.toString()
        }
    }

    override fun updateDiaryDigest(newDiary: Int, totalDiary: Int) {
        runOnUiThread {
            // No diaries shows the blank text with no count. Diaries but none new shows the total
            // with the "today" text. Otherwise the new count is shown with the "new" text.
            if (totalDiary == 0) {
                newDiaryCount.text = ""
                diaryDigest.text = getString(R.string.baby_entrance_diary_blank)
            } else {
                if (newDiary == 0) {
                    newDiaryCount.text = "" + totalDiary
                    diaryDigest.text = getString(R.string.baby_entrance_diary_today_description)
                } else {
                    newDiaryCount.text = newDiary.toString()
                    diaryDigest.text = getString(R.string.baby_entrance_diary_new_descritpion)
                }

            }

        }
    }

    override fun openDiary(babyInfo: BabyInfo?, deviceId: String?) {
        TODO("not implemented")
    }

    override fun openReport(babyInfo: BabyInfo?, deviceId: String?) {
        // The !! makes a null babyInfo throw; the extras tell BabyDiaryActivity to open its report
        // view.
        val intent = Intent(activity, BabyDiaryActivity::class.java)
        intent.putExtra("baby_id", babyInfo!!.babyId)
        intent.putExtra("baby_show_fragment", BabyDiaryActivity.SHOW_REPORT)
        intent.putExtra("baby_info", babyInfo)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun openVoice(userId: String?, currentPlayingId: String?) {
        var fragment = BabyVoicePlayListFragment()
        // The playlist dialog receives this fragment's own arguments, so it gets the same uid
        // bundle.
        fragment.arguments = arguments
        fragment.show(childFragmentManager)

    }

    override fun openVoiceRecord(userId: String?, currentPlayingId: String?) {
        // The intent carries no extras.
        var intent = Intent(activity, BabyVoiceActivity::class.java)
        startActivity(intent)
    }

    override fun openBabyEdit(babyId: Long) {
        var babyEditIntent = Intent(activity, BabyInfoEditActivity::class.java)
        babyEditIntent.putExtra("baby_id", babyId)
        babyEditIntent.putExtra("uid", uid)
        // The edit action is set only for an existing baby, so a create request launches without
        // it.
        if (babyId != BabyInfo.BABYID_NOTSET) {
            babyEditIntent.putExtra("babyinfo_action", BabyInfoEditActivity.ACTION_EDIT)
        }
        // The choice of code decides whether onActivityResult binds a new baby or switches to an
        // edited one.
        val requestCode = if (babyId == BabyInfo.BABYID_NOTSET) REQUESTCODE_BABYCREATE else REQUESTCODE_BABYEDIT
        startActivityForResult(babyEditIntent, requestCode)
    }

    private fun isArmv7(): Boolean {
        var isArmv7 = false
        var proc: Process? = null
        try {
            // Asks the system property tool for the primary CPU ABI and tests only its first
            // output line.
            proc = Runtime.getRuntime().exec("getprop ro.product.cpu.abi")
            var reader = BufferedReader(InputStreamReader(proc.inputStream))
            val line = reader.use { it.readLine() }
            // A null line throws here, and the catch turns that, like any failure, into false.
            if (line.contains("armeabi-v7a"))
                isArmv7 = true
        } catch (e: Exception) {
            isArmv7 = false
        } finally {
            // The child process is destroyed whether or not reading succeeded.
            proc?.destroy()
        }
        return isArmv7
    }

    override fun onClick(view: View?) {
        // The avatar, nickname, age and the diary's "baby not set" prompt all route to the same
        // presenter handler as babyNotBind.
        if (view == babyAge || view == babyAvatar || view == babyNickname || view == diaryBabyNotSet) {
            presenter.onBabyInfoClicked()
        } else {
            when (view) {
                babyNotBind -> presenter.onBabyInfoClicked()
                lightSwitch -> {
                    // The icon and switch toggle before the presenter is told, so the UI shows the
                    // new state at once and the presenter receives the new value.
                    lightIcon.isSelected = !lightIcon.isSelected
                    lightSwitch.isSelected = !lightSwitch.isSelected
                    presenter.setLightStatus(lightSwitch.isSelected)
                }
                // The speaker switch and icon and the light icon all open the camera settings
                // route with this device's uid.
                speakerSwitch -> ARouter.getInstance().build("/system/camera_setting")
                    .withString(
                        "uid",
                        uid
                    ).navigation()
                speakerIcon -> ARouter.getInstance().build("/system/camera_setting")
                    .withString(
                        "uid",
                        uid
                    ).navigation()
                lightIcon -> ARouter.getInstance().build("/system/camera_setting")
                    .withString(
                        "uid",
                        uid
                    ).navigation()
                reportPanel -> presenter.onReportClicked()
                voiceName -> presenter.onVoiceNameClicked()
                hintRecord, hintRecordBtn -> presenter.onVoiceRecordClicked()
                diaryPanel -> {
                    // Opens only if a baby was ever loaded; otherwise the click does nothing.
                    if (babyInfo != null) {
                        var intent = Intent(activity, BabyDiaryActivity::class.java)
                        AntsLog.d("onDiaryDigestClicked","-----babyInfo?.babyId" +babyInfo?.babyId)
                        intent.putExtra("baby_info", babyInfo)
                        intent.putExtra("baby_id", babyInfo?.babyId)
                        startActivity(intent)
                    }
                }
                voicePlayPause -> {
                    voicePlayPause.isSelected = !voicePlayPause.isSelected
                    // This loading indicator is dismissed by the next updateVoiceDigest call,
                    // which shares voiceDialogId.
                    showLoading(voiceDialogId)
                    presenter.onVoicePlayPauseClicked()
                }
                heartButton -> {
                    // On armv7-a devices an alert is shown and the button is left unchanged.
                    if (isArmv7()) {
                        helper.showAlert(R.string.baby_entrance_breatherror_popup, R.string.system_confirm, null)
                        return
                    }
                    heartButton.isSelected = !heartButton.isSelected
                    // The event carries the new selection, so true asks for the feature on and
                    // false for off.
                    EventBus.getInstance().post(MotionMagnificationEvent(heartButton.isSelected))
                }
            }
        }
    }

    /**
     * Shared id linking showLoading in the play paths to dismissLoading in updateVoiceDigest.
     */
    private var voiceDialogId = 10101

    /**
     * Cancel only dismisses. Confirm stores the reminder choice, toggles playback through the
     * presenter the same way the play/pause click does, then shows the loading indicator.
     */
    fun playMusicConfirmDialog() {
        var dialog = Dialog(context!!)
        var layoutInflater: LayoutInflater =
            context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var dialogView = layoutInflater.inflate(R.layout.dialog_play_music, null)
        var cancelView = dialogView.findViewById<TextView>(R.id.cancel)
        var confirmView = dialogView.findViewById<TextView>(R.id.confirm)
        var reminderView = dialogView.findViewById<ImageView>(R.id.reminder)
        // Starts checked, and confirm saves the inverse, so confirming with it still checked
        // stores "alert_when_play_music" as false.
        reminderView.isSelected = true
        reminderView.setOnClickListener {
            reminderView.isSelected = !reminderView.isSelected
        }
        cancelView.setOnClickListener {
            dialog.dismiss()
        }
        confirmView.setOnClickListener {
            PreferenceManager.getInstance().putBoolean("alert_when_play_music", !reminderView.isSelected)
            voicePlayPause.isSelected = !voicePlayPause.isSelected
            presenter.onVoicePlayPauseClicked()
            dialog.dismiss()
            showLoading(voiceDialogId)
        }
        dialog.setContentView(dialogView)

        var dialogWindow = dialog!!.window

        var windowLayoutParams = dialogWindow!!.attributes
        windowLayoutParams.gravity = Gravity.CENTER
        // The dialog is centered at a fixed 270 by 198 dp.
        windowLayoutParams.width = ScreenUtils.dpToPxInt(270f, context!!)
        windowLayoutParams.height = ScreenUtils.dpToPxInt(198f, context!!)
        windowLayoutParams!!.horizontalMargin = 0f
        dialogWindow.attributes = windowLayoutParams
        dialogWindow.setBackgroundDrawableResource(R.drawable.bg_corner14_ffffffff_frame)
        dialog.show()
    }


    override fun updateVoiceDigest(
        hasVoice: Boolean, playing: Boolean,
        currentPlaying: String?, currentTime: Int, totalTime: Int
    ) {
        runOnUiThread {
            // Any voice update, with or without a voice, ends the pending loading indicator.
            dismissLoading(voiceDialogId)
            if (hasVoice) {
                hintRecord.visibility = View.GONE
                hintRecordBtn.visibility = View.GONE
                voiceProgress.visibility = View.VISIBLE
                voiceName.visibility = View.VISIBLE
                voiceName.text = currentPlaying
                // Progress is built from seconds by getProgress.
                voiceProgress.text = getProgress(currentTime, totalTime)
                // The button follows the reported playing state, replacing the optimistic toggle
                // made on click.
                voicePlayPause.isSelected = playing
                voicePlayPause.visibility = View.VISIBLE
            } else {
                hintRecord.visibility = View.VISIBLE
                hintRecordBtn.visibility = View.VISIBLE
                voiceProgress.visibility = View.GONE
                voiceName.visibility = View.GONE
                voicePlayPause.visibility = View.GONE
            }
        }
    }

    fun getAge(birthMillis: Long): IntArray {
        val birthday = GregorianCalendar()
        birthday.timeInMillis = birthMillis

        val now = Calendar.getInstance()

        // Each field is first a plain difference and may be negative before the borrow steps.
        var day = now.get(Calendar.DAY_OF_MONTH) - birthday.get(Calendar.DAY_OF_MONTH)
        var month = now.get(Calendar.MONTH) - birthday.get(Calendar.MONTH)
        var year = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR)
        //按照减法原理，先day相减，不够向month借；然后month相减，不够向year借；最后year相减。
        if (day < 0) {
            month -= 1
            now.add(Calendar.MONTH, -1)//得到上一个月，用来得到上个月的天数。
            // The month before now is used for the borrow: born on day 25, checked on day 10 two
            // months later after a 30-day month gives day -15, then 15, and month 2 becomes 1.
            day += now.getActualMaximum(Calendar.DAY_OF_MONTH)
        }
        if (month < 0) {
            // A negative month borrows a year: month -3 becomes 9 and year drops by one.
            month = (month + 12) % 12
            year--
        }
        println("年龄：" + year + "年" + month + "月" + day + "天")
        // Returns years, months and days in that order; getAgeString reads them by index.
        return intArrayOf(year, month, day)
    }

    fun getAgeString(ageArry: IntArray): String {
        val year = ageArry.get(0)
        val month = ageArry.get(1)
        val day = ageArry.get(2)
        // Under one year only months and days are formatted; otherwise the string with a year
        // field is used.
        if (year == 0) {
            return getString(
                R.string.baby_service_info_birthday_blank,
                month,
                day
            )
        } else {
            return getString(
                R.string.baby_service_info_birthday_blank_year,
                year,
                month,
                day
            )
        }
    }

    fun getProgress(currentTime: Int, totalTime: Int): String {
        // Seconds become zero-padded minutes and seconds, e.g. 75 and 200 give "01:15/03:20".
        return "${format.format(currentTime / 60)}:${format.format(currentTime % 60)}" +
                "/${format.format(totalTime / 60)}:${format.format(totalTime % 60)}"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AntsLog.d(TAG, "onActivityResult !!!")
        // Only RESULT_OK is handled; a missing "baby_id" extra reads as 0, and null data makes the
        // !! below throw.
        if (resultCode == Activity.RESULT_OK) {
            var babyId: Long? = data?.getLongExtra("baby_id", 0)
            AntsLog.e(TAG, "save baby info ${babyId} !!!")

            // A newly created baby is bound to this device; any other request code just switches
            // the presenter to the returned id.
            if (requestCode == REQUESTCODE_BABYCREATE) {
                presenter.bindBabyToDevice(babyId!!)
            } else {
                presenter.setBabyId(babyId!!)
                AntsLog.e(TAG, "create or bind baby failed !!!")
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Re-broadcasts the current heart selection on both hide and show.
        EventBus.getInstance().post(MotionMagnificationEvent(heartButton.isSelected))
    }
}
