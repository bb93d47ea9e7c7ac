/*
 * Shows one baby's detail screen: its name and age, counts of voice clips, diaries and recent
 * reports, the camera bound to the baby, and two service switches for diaries and sleep videos.
 * The baby id comes from the fragment arguments that getInstance sets, and onCreate reads it and
 * builds diary and report managers for the current user and this baby. Each onResume reloads the
 * baby info, the bound device, the expiry hint and the data counts. The device result then decides
 * which panel is shown and fetches the switch states. A switch flip either sends the new state to
 * the server and asks the camera to resync, or, when the baby service is not available, shows a
 * renew or activate dialog and sets the switch back.
 */
package com.syvolin.babycam.mybaby

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle

import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.babycam.BabyDiaryManager
import com.syvolin.babycam.BabyInfo
import com.syvolin.babycam.BabyInfoEditActivity
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.babycam.BabyReportManager
import com.syvolin.babycam.BabyServiceManager
import com.syvolin.babycam.BabyServiceStatus
import com.syvolin.babycam.IAntsCameraManager
import com.syvolin.babycam.R
import com.syvolin.babycam.diary.BabyDiaryActivity
import com.syvolin.babycam.voice.BabyVoiceActivity
import com.syvolin.babycam.voice.BabyVoiceManager
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.view.LabelLayout
import com.syvolin.base.view.zjSwitch
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.util.Calendar
import java.util.GregorianCalendar

import javax.inject.Inject

class BabyDetailFragment : BaseUiFragment(), View.OnClickListener, zjSwitch.OnSwitchChangedListener {
    val TAG = "BabyDetailFragment"

    @Inject
    lateinit var babyInfoManager: BabyInfoManager

    @Inject lateinit var babyDiaryManager: BabyDiaryManager

    @Inject lateinit var babyReportManager: BabyReportManager

    @Inject lateinit var babyVoiceManager: BabyVoiceManager

    @Inject lateinit var antsManager: IAntsCameraManager

    @Inject
    lateinit var deviceManager: DeviceManager

    /**
     * Ends every subscription made through this provider at ON_PAUSE, so results that arrive after
     * the fragment pauses are dropped and never touch the view. Because of this, onResume
     * subscribes again each time.
     */
    var mScopeProvider = AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)

    private var babyInfo: BabyInfo? = null
    /**
     * Starts as BABYID_NOTSET and is replaced in onCreate by the "baby_id" argument.
     */
    private var babyId: Long = BabyInfo.BABYID_NOTSET
    /**
     * Holds the first device from the baby's device list that deviceManager can resolve. A null
     * value means there is no usable camera, which brings up the no-device panel.
     */
    private var bindedDevice: DeviceInfo2? = null

    /**
     * Local copy of both switch states plus the baby id. Each sync method sends one changed value
     * together with the other stored value, so this copy must hold the last confirmed server
     * state.
     */
    private var babySwith: BabySwitch = BabySwitch()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated without a container; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_baby_detail, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before any of the manager fields are read below.
        BabyModuleManager.babyCamComponent.inject(this)
        // The !! throws unless the fragment was built with arguments, as getInstance does.
        babyId = arguments!!.getLong("baby_id", BabyInfo.BABYID_NOTSET)
        babySwith.id = babyId
        // Replaces the injected diary and report managers with instances keyed by the current user
        // id and this baby's id.
        babyDiaryManager = BabyDiaryManager.instance(babyInfoManager.userManager.accountInfo.userId, babyId)
        babyReportManager = BabyReportManager.instance(babyInfoManager.userManager.accountInfo.userId, babyId, "")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every clickable row is routed to onClick. The two switches inside the setting rows are
        // also registered, so their toggles arrive in onSwitchChanged.
        requireView().findViewById<RelativeLayout>(R.id.babyInfoPannel).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.diaryData).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.reportData).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.voiceData).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.selectDevice).setOnClickListener(this)
        requireView().findViewById<LabelLayout>(R.id.cameraInUse).setOnClickListener(this)
        requireView().findViewById<LabelLayout>(R.id.diarySetting).setOnClickListener(this)
        requireView().findViewById<LabelLayout>(R.id.sleepVideoSetting).setOnClickListener(this)
        (requireView().findViewById<LabelLayout>(R.id.diarySetting).indicatorView as zjSwitch)
                .setOnSwitchChangedListener(this)
        (requireView().findViewById<LabelLayout>(R.id.sleepVideoSetting).indicatorView as zjSwitch)
                .setOnSwitchChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "baby info id is $babyId")
        // Baby info arrives asynchronously. Until it does, babyInfo stays null and the name and
        // age fields are not filled in.
        babyInfoManager.getBabyById(babyId)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(mScopeProvider))
                .subscribe(Consumer {
                    babyInfo = it
                    Log.i(TAG, "baby info is $babyInfo")
                    updateBabyNameAndBirth()
                })
        babyInfoManager.getDeviceOnBaby(babyId)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(mScopeProvider))
                .subscribe(Consumer{
                    AntsLog.d(TAG, "device on baby $babyId : ${it.toString()}")
                    // Cleared first, so a list with no device that deviceManager knows leaves the
                    // fragment in the no-device state.
                    bindedDevice = null
                    // Takes the first entry that deviceManager can find. For example, with [a, b]
                    // where only b is known, b becomes the bound device.
                    for (ip in it) {
                        if (it.isEmpty())
                            continue
                        bindedDevice = deviceManager.findDevice(ip)
                        if (bindedDevice != null)
                            break
                    }

                    // Runs even when nothing was found, so the panels switch to the no-device
                    // layout.
                    updateBabyServiceSettings()
                }, Consumer {
            //errors are ignored
        })

        // A missing status counts as not expired, which hides the hint.
        val isExpired = babyInfoManager.babyServiceStatus?.let {
            return@let (it.subscribeStatus == BabyServiceStatus.SERVICE_EXPIRED)
        } ?: false
        showServiceExpireHint(isExpired)

        updateDataSummary()
    }

    override fun onClick(v: View?) {
        // Views are matched by identity against fresh lookups. The baby info panel opens the
        // editor with the delete action offered.
        if (v == requireView().findViewById<RelativeLayout>(R.id.babyInfoPannel)) {
            var intent = Intent(activity, BabyInfoEditActivity::class.java)
            intent.putExtra("baby_id", babyId)
            intent.putExtra("babyinfo_action", BabyInfoEditActivity.ACTION_SHOWDELETE)
            startActivity(intent)
        } else if (v == requireView().findViewById<TextView>(R.id.selectDevice)) {
            var intent = Intent(activity, BabyDeviceManageActivity::class.java)
            intent.putExtra("baby_id", babyId)
            startActivity(intent)
        } else if (v == requireView().findViewById<CardView>(R.id.diaryData)) {
            var intent = Intent(activity, BabyDiaryActivity::class.java)
            // The !! requires the onResume load of babyInfo to have finished before the card is
            // tapped; otherwise the click throws.
            intent.putExtra("baby_info", babyInfo!!)
            intent.putExtra("baby_id", babyInfo!!.babyId)
            intent.putExtra("baby_show_fragment", BabyDiaryActivity.SHOW_DIARY)
            startActivity(intent)
        } else if (v == requireView().findViewById<CardView>(R.id.reportData)) {
            var intent = Intent(activity, BabyDiaryActivity::class.java)
            intent.putExtra("baby_info", babyInfo!!)
            intent.putExtra("baby_id", babyInfo!!.babyId)
            intent.putExtra("baby_show_fragment", BabyDiaryActivity.SHOW_REPORT)
            startActivity(intent)
        } else if (v == requireView().findViewById<CardView>(R.id.voiceData)) {
            val intent = Intent(activity, BabyVoiceActivity::class.java)
            // Single-top, so a voice screen already at the top of the task is reused rather than
            // stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        } else if (v ==  requireView().findViewById<LabelLayout>(R.id.cameraInUse)) {
            // Opens the same device management screen as the select-device link.
            var intent = Intent(activity, BabyDeviceManageActivity::class.java)
            intent.putExtra("baby_id", babyId)
            startActivity(intent)
        } else if (v ==  requireView().findViewById<LabelLayout>(R.id.diarySetting)) {
            // toggled through onSwitchChanged
        } else if (v ==  requireView().findViewById<LabelLayout>(R.id.sleepVideoSetting)) {
            // toggled through onSwitchChanged
        }
    }

    override fun onSwitchChanged(zs: zjSwitch?, isOn: Boolean) {
        // Only an available service lets the new switch state through. Any other known status
        // refuses the change and sets the switch back to its previous position.
        if (zs == requireView().findViewById<LabelLayout>(R.id.diarySetting).indicatorView) {

            val babyEntranceStatus = babyInfoManager.babyServiceStatus
            if (babyEntranceStatus?.subscribeStatus == BabyServiceStatus.SERVICE_AVAILABLE) {
                syncDiarySetting()
            } else {
                // With no status at all, nothing happens: there is no sync and no dialog, and the
                // switch keeps the position the user gave it.
                babyEntranceStatus?.let {
                    // The flag is 2 only for SERVICE_UNAVAILABLE and 1 for every other
                    // non-available status, expired included. In openDialogRenewOrActive, 1 leads
                    // to purchase and 2 leads to activation.
                    val flag: Int = if (it.subscribeStatus == BabyServiceStatus.SERVICE_EXPIRED
                            || it.subscribeStatus != BabyServiceStatus.SERVICE_UNAVAILABLE) {
                        //已经订阅但已失效
                        1
                    } else {
                        2
                    }
                    openDialogRenewOrActive(flag)
                    (requireView().findViewById<LabelLayout>(R.id.diarySetting).indicatorView as zjSwitch).isChecked = !isOn
                }
            }
        } else if (zs == requireView().findViewById<LabelLayout>(R.id.sleepVideoSetting).indicatorView) {
            // Same rules as the diary switch, but here the sleep video switch is the one set back.
            val babyEntranceStatus = babyInfoManager.babyServiceStatus
            if (babyEntranceStatus?.subscribeStatus == BabyServiceStatus.SERVICE_AVAILABLE) {
                syncSleepVideoSetting()
            } else {
                babyEntranceStatus?.let {
                    val flag: Int = if (it.subscribeStatus == BabyServiceStatus.SERVICE_EXPIRED
                            || it.subscribeStatus != BabyServiceStatus.SERVICE_UNAVAILABLE) {
                        //已经订阅但已失效
                        1
                    } else {
                        2
                    }
                    openDialogRenewOrActive(flag)
                    (requireView().findViewById<LabelLayout>(R.id.sleepVideoSetting).indicatorView as zjSwitch).isChecked = !isOn
                }
            }
        }
    }

    private fun syncDiarySetting() {
        // Reads the switch's current position as 1 for on and 0 for off. It is sent together with
        // the stored sleep state, so only the diary value changes on the server.
        var diary = if ((requireView().findViewById<LabelLayout>(R.id.diarySetting).indicatorView as zjSwitch).isChecked) { 1 } else { 0 }
        babyInfoManager.updateBabySwith(babySwith.id, diary, babySwith.sleepState)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(mScopeProvider))
                .subscribe(Consumer{
                    // Only a confirmed update is stored locally and followed by a device resync.
                    // The !! there requires a bound device.
                    if (it) {
                        babySwith.diaryState = diary
                        triggerDeviceSync(bindedDevice!!.uid)
                    } else {
                        (activity as BaseActivity).helper.showMessage("update switch failed")
                    }
                    // Called in both branches, so a failed update puts the switch back to the
                    // stored state.
                    updateBabySwitch(babySwith)
                })
    }

    private fun syncSleepVideoSetting() {
        // Mirror of syncDiarySetting: it sends the stored diary state together with the new sleep
        // video value.
        var sleepVideo = if ((requireView().findViewById<LabelLayout>(R.id.sleepVideoSetting).indicatorView as zjSwitch).isChecked) { 1 } else { 0 }
        babyInfoManager.updateBabySwith(babySwith.id, babySwith.diaryState, sleepVideo)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(mScopeProvider))
                .subscribe(Consumer{
                    if (it) {
                        babySwith.sleepState = sleepVideo
                        triggerDeviceSync(bindedDevice!!.uid)
                    } else {
                        (activity as BaseActivity).helper.showMessage("update switch failed")
                    }
                    updateBabySwitch(babySwith)
                })
    }

    /**
     * Returns [years, months, days] between birthdate and now by subtracting calendar fields and
     * borrowing when a field goes negative.
     */
    fun getAge(birthdate: Long): IntArray {
        val dob = GregorianCalendar()
        dob.timeInMillis = birthdate
        val curr = Calendar.getInstance()
        var diffDay = curr.get(Calendar.DAY_OF_MONTH) - dob.get(Calendar.DAY_OF_MONTH)
        var diffMonth = curr.get(Calendar.MONTH) - dob.get(Calendar.MONTH)
        var diffYear = curr.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
        // Moves curr back one month so getActualMaximum gives the previous month's length, which
        // is what gets borrowed. For example, born on the 20th with today the 5th gives -15, and a
        // 30-day previous month turns that into 15 days with one month borrowed.
        if(diffDay < 0) {
            diffMonth--
            curr.add(Calendar.MONTH, -1)
            diffDay += curr.getActualMaximum(Calendar.DAY_OF_MONTH)
        }
        // Borrows a year when months go negative. For example, birth month index 10 and current
        // index 2 give -8, which becomes 4 months with one year borrowed.
        if (diffMonth < 0) {
            diffMonth += 12
            diffMonth %= 12
            diffYear--
        }
        val age = IntArray(3)
        age[0] = diffYear
        age[1] = diffMonth
        age[2] = diffDay
        System.out.println("年龄：" + diffYear + "年" + diffMonth + "月" + diffDay + "天")
        return age
    }

    /**
     * Leaves years out of the text when they are zero. Each string takes the remaining values as
     * format arguments, in order.
     */
    fun getAgeString(ageArry:IntArray):String {
        val diffYear = ageArry[0]
        val diffMonth = ageArry[1]
        val diffDay = ageArry[2]
        if (diffYear == 0) {
            return getString(R.string.baby_service_info_birthday_blank, diffMonth, diffDay)
        } else {
            return getString(R.string.baby_service_info_birthday_blank_year, diffYear, diffMonth, diffDay)
        }
    }

    companion object {
        /**
         * Puts the baby id into the arguments, and onCreate reads it back from there.
         */
        fun getInstance(babyId: Long): BabyDetailFragment {
            val fragment = BabyDetailFragment()
            val arg = Bundle()
            arg.putLong("baby_id", babyId)
            fragment.arguments = arg
            return fragment
        }
    }

    /**
     * Type 2 shows the activation texts, and its positive button calls activeService. Any other
     * value shows the renewal texts and opens the default purchase flow.
     */
    fun openDialogRenewOrActive(type: Int) {
        var operateDialog: Dialog ?= null
        var msgContent : Int
        var btnPositive : Int //立即激活
        var btnNegative : Int //取消

        if (type == 2) {
            msgContent = R.string.baby_service_setting_diary_switch_popup0_content
            btnPositive = R.string.baby_service_setting_diary_switch_popup0_button1
            btnNegative = R.string.baby_service_setting_diary_switch_popup0_button2
        } else {
            //type = 1
            msgContent = R.string.baby_service_setting_diary_switch_popup_content
            btnPositive = R.string.baby_service_setting_diary_switch_popup_button1
            btnNegative = R.string.baby_service_setting_diary_switch_popup_button2
        }

        operateDialog = Dialog(context!!)
        var mLayoutInflater:LayoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var views = mLayoutInflater.inflate(R.layout.dialog_to_renewactive_babyservice, null)
        var mContent = views.findViewById<TextView>(R.id.description)
        var mNegative = views.findViewById<TextView>(R.id.cancel)
        var mPositive = views.findViewById<TextView>(R.id.action)
        var mReminder = views.findViewById<ImageView>(R.id.reminder)

        mContent.setText(msgContent)
        // The cancel label is underlined through HTML markup.
        mNegative.setText(Html.fromHtml("<u>" + getString(btnNegative) + "</u>"))
        mPositive.setText(btnPositive)
        mNegative.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                operateDialog?.dismiss()
            }
        })
        mPositive.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (type == 1) {
                    CloudManager.getInstance().openDefaultPurchase()
                } else {
                    BabyServiceManager.activeService(context!!, deviceManager)
                }
                operateDialog?.dismiss()
            }
        })

        operateDialog.setContentView(views)
        // The window attributes are set after setContentView and before show. The dialog is
        // centred and sized 247 by 257 dp, converted to pixels.
        var window: Window = operateDialog.getWindow()!!
        val lp: WindowManager.LayoutParams = window.attributes
        lp.gravity = Gravity.CENTER
        lp.width = ScreenUtils.helper.dpToPxInt(247f, context!!)
        lp.height = ScreenUtils.helper.dpToPxInt(257f, context!!)
        lp.horizontalMargin = 0f
        window.attributes = lp
        window.setBackgroundDrawableResource(R.drawable.bg_corner8_ffffffff)
        operateDialog.show()
    }

    fun showServiceExpireHint(show: Boolean) {
        // Uses GONE rather than INVISIBLE, so the hint takes up no space when hidden.
        requireView().findViewById<LinearLayout>(R.id.expireHint).visibility = if (show) { View.VISIBLE } else { View.GONE }

    }

    fun triggerDeviceSync(uid: String) {
        // Resolves the camera from the given uid and asks it to pull its settings from the server
        // after a switch change.
        antsManager.getAntsCameraByDevice(antsManager.deviceInfoToP2pDevice(uid))
                .commandHelper
                .triggerDeviceSyncInfoFromServer(2, null)
    }

    fun updateBabyNameAndBirth() {
        requireView().findViewById<TextView>(R.id.baby_name).text = babyInfo!!.nickName
        // A birthDay of 0 means no birth date is set, so a prompt text is shown instead of an age.
        if (babyInfo!!.birthDay != 0L) {
            requireView().findViewById<TextView>(R.id.baby_age).text = getAgeString(getAge(babyInfo!!.birthDay))
        } else {
            requireView().findViewById<TextView>(R.id.baby_age).setText(R.string.baby_entrance_baby_info)
        }
    }

    fun updateBabyServiceSettings() {
        // Skipped when the fragment is not resumed; the panels are refreshed again by the next
        // onResume.
        if (isResumed) {
            if (bindedDevice != null) {
                AntsLog.d(TAG, "bindedDevice is not null")
                requireView().findViewById<LinearLayout>(R.id.noDevicePannel).visibility =
                        View.GONE
                requireView().findViewById<LinearLayout>(R.id.settingPannel).visibility =
                        View.VISIBLE
                requireView().findViewById<LabelLayout>(R.id.cameraInUse).titleView.text =
                        bindedDevice!!.ip
                // Switch states are loaded only when a device is bound. They overwrite the local
                // copy before the switches are redrawn.
                babyInfoManager.getBabySwitch(babyId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(mScopeProvider))
                        .subscribe(Consumer {
                            babySwith.sleepState = it.sleepState
                            babySwith.diaryState = it.diaryState
                            updateBabySwitch(babySwith)
                        })
            } else {
                AntsLog.d(TAG, "bindedDevice is null")
                requireView().findViewById<LinearLayout>(R.id.noDevicePannel).visibility =
                        View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.settingPannel).visibility =
                        View.GONE
            }
        }
    }

    fun updateBabySwitch(t: BabySwitch) {
        (requireView().findViewById<LabelLayout>(R.id.diarySetting).indicatorView as zjSwitch).isChecked = (t.diaryState == 1)
        (requireView().findViewById<LabelLayout>(R.id.sleepVideoSetting).indicatorView as zjSwitch).isChecked = (t.sleepState == 1)
    }

    fun updateDataSummary() {
        // The voice count is read synchronously. The diary and report counts fill in later, when
        // their queries return.
        requireView().findViewById<TextView>(R.id.baby_voice_amount).text = babyVoiceManager.getBabyVoiceCount().toString()

        babyDiaryManager.getDiaryCalendar(babyId)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(mScopeProvider))
                .subscribe(Consumer{
                    var diaryCount = 0
                    for (calendar in it) {
                        // Sums the per-day counts; for example, days with 2 and 3 entries show 5.
                        diaryCount += calendar.count
                    }
                    requireView().findViewById<TextView>(R.id.baby_diary_amount).text = diaryCount.toString()
                })

        // from six days before today's start up to one day after it
        babyReportManager.getReportCalendar(DateUtils2.todayStart() - 518400000L, DateUtils2.todayStart() + 86400000L)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(mScopeProvider))
                .subscribe(Consumer{
                    // 518400000 ms is six days and 86400000 ms is one day, so the query spans
                    // seven days. The dataCount values of the returned days are summed.
                    var reportCount = 0
                    for (calendar in it) {
                        reportCount += calendar.dataCount
                    }
                    requireView().findViewById<TextView>(R.id.baby_report_amount).text = reportCount.toString()
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
