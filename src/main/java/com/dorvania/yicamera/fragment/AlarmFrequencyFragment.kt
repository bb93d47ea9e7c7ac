/*
 * Shows a three-step alarm frequency slider for one camera and, depending on cloud service state,
 * a cloud promotion link. onCreateView reads the starting level and device uid from the arguments,
 * onViewCreated binds the views and picks the cloud texts, and updateFrequencyViews maps the level
 * to a seek bar position and hint and then reports it to the listener. Releasing the slider snaps
 * it to one of three positions and reruns that refresh. Tapping the cloud link either opens the
 * main screen on its cloud tab or shows a colored purchase dialog whose button starts the default
 * purchase.
 */
package com.dorvania.yicamera.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.MainActivity
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmFrequencyActivity
import com.dorvania.yicamera.db.DeviceManager
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.cloud.newCloud.download.CloudManager

/**
 * The fragment is its own seek bar listener, but only the release callback does any work.
 */
class AlarmFrequencyFragment : BaseUiFragment(), SeekBar.OnSeekBarChangeListener {

    private lateinit var frequencySeekBar: SeekBar
    private lateinit var alertCloudTitle: TextView;
    private lateinit var alertCloudContent: TextView;
    private lateinit var alertCloudTo: TextView;
    private lateinit var frequencyAlertExplain: TextView;
    private lateinit var frequencyExplainText:TextView
    /**
     * True when the device found for the uid reports isW102 or isW10; it decides which explanation
     * view is shown and whether the purchase dialog adds the free and subscribed sections.
     */
    private var cloudSubscribed = false
    private var frequencyLevel = 0 //0 high  1 mid 2 low
    /**
     * Snap boundaries used by onStopTrackingTouch: progress 0–25 becomes level 2 at 0, 26–74
     * becomes level 1 at 50, and 75–100 becomes level 0 at 100.
     */
    private val highThreshold = 75
    private val middleProgress = 50
    private val lowThreshold = 25
    private val lowProgress = 0
    private val highProgress = 100
    private lateinit var deviceUid: String
    /**
     * Stays null until setFrequencyListener is called; each refresh reports the level to it, so a
     * listener set after onViewCreated misses the initial report.
     */
    private var listener: CameraAlarmFrequencyActivity.FrequencyListener? = null


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // arguments!! throws if the fragment was created without a bundle; a missing level
        // argument defaults to 0.
        arguments!!.let {
            frequencyLevel = it.getInt("AlarmFrequencyID", 0)
            deviceUid = it.getString("uid", "")
            var deviceInfo = DeviceManager.getInstance().getDeviceByUid(deviceUid)
            // An unknown uid gives a null device, which the safe calls turn into false.
            cloudSubscribed = deviceInfo?.isW102() == true || deviceInfo?.isW10() == true
        }
        val view = inflater.inflate(R.layout.fragment_camera_alarm_frequecy, container, false)
        return view;
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        frequencyAlertExplain = findView(R.id.frequencyAlertExplain)
        frequencyExplainText = findView(R.id.frequencyExplainText)
        frequencySeekBar = findView(R.id.frequencySeekBar)
        frequencySeekBar.setOnSeekBarChangeListener(this)
        alertCloudTitle = findView(R.id.alertCloudTitle)
        alertCloudContent = findView(R.id.alertCloudContent)
        alertCloudTo = findView(R.id.alertCloudTo)
        alertCloudTo.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        alertCloudTo.setOnClickListener { view -> onCloudAlertClick(view) }
        // The texts and the link's click behaviour both branch on isHasService; the click handler
        // checks it again at tap time instead of reusing this result.
        if (CloudManager.getInstance().isHasService()) {
            alertCloudTitle.setText(R.string.cameraSetting_alert_frequency_paied)
            alertCloudContent.setText(R.string.cameraSetting_alert_frequency_paied_content)
            alertCloudTo.setText(R.string.cameraSetting_alert_frequency_paied_coloud)
        } else {
            alertCloudTitle.setText(R.string.cameraSetting_alert_frequency_free)
            alertCloudContent.setText(R.string.cameraSetting_alert_frequency_free_content)
            alertCloudTo.setText(R.string.cameraSetting_alert_frequency_free_tobuy)
        }
        // Must run after every view is bound, because updateFrequencyViews reads the lateinit view
        // fields.
        updateFrequencyViews()
    }

    private fun updateFrequencyViews() {
        // Exactly one of the two explanation views is visible: the hint view for cloudSubscribed
        // devices, the static text otherwise.
        if (cloudSubscribed) {
            frequencyAlertExplain.visibility = View.VISIBLE
            frequencyExplainText.visibility = View.INVISIBLE
        } else {
            frequencyAlertExplain.visibility = View.INVISIBLE
            frequencyExplainText.visibility = View.VISIBLE
        }

        // A level outside 0–2 leaves the seek bar where it was and sets no hint, but is still
        // reported to the listener.
        if (frequencyLevel == 0) {
            frequencySeekBar.progress = highProgress
            if (cloudSubscribed){
                frequencyAlertExplain.setText(R.string.cameraSetting_alert_hint_High)
            }
        } else if (frequencyLevel == 1) {
            frequencySeekBar.progress = middleProgress
            if (cloudSubscribed){
                frequencyAlertExplain.setText(R.string.cameraSetting_alert_hint_Middle)
            }
        } else if (frequencyLevel == 2) {
            frequencySeekBar.progress = lowProgress
            if (cloudSubscribed){
                frequencyAlertExplain.setText(R.string.cameraSetting_alert_hint_Low)
            }
        }
        listener?.onFrequencyChanged(frequencyLevel)
    }


    /**
     * Intermediate positions are ignored; the level only changes when the user lets go.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val intValue = seekBar.progress

        // Example: a release at 30 fails this test and passes the next, so the bar jumps to 50 and
        // the level becomes 1; a release at 75 goes to 100 with level 0.
        if (intValue <= lowThreshold) {
            seekBar.progress = lowProgress
            frequencyLevel = 2
        } else if (intValue > lowThreshold && intValue < highThreshold) {
            seekBar.progress = middleProgress
            frequencyLevel = 1
        } else if (intValue >= highThreshold) {
            seekBar.progress = highProgress
            frequencyLevel = 0
        }
        // Applies the snapped level's hint and notifies the listener.
        updateFrequencyViews()
    }

    private fun onCloudAlertClick(view: View) {
        if (CloudManager.getInstance().isHasService()) {
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the back stack
            // and removes the screens above it instead of stacking a new one; the extras ask it to
            // show the cloud tab for this device.
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("uid", deviceUid)
            intent.putExtra("main_fragment", R.id.rbCloudTab)
            startActivity(intent)
        } else {
            // The message is built from consecutive pieces, each colored by a span starting at the
            // sum of the earlier pieces' lengths, grey, black, then grey; for example a
            // 10-character first piece and a 6-character middle give a black span over 10..16.
            val builder = SpannableStringBuilder()
            val tobuyContent =
                    getString(R.string.cameraSetting_alert_frequency_popup_tobuy_content)
            builder.append(tobuyContent)
            builder.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9B9B9B")),
                    0,
                    tobuyContent.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The padding spaces fall inside the black span, so they take the middle text's color.
            val middle =
                    " " + getString(R.string.cameraSetting_alert_frequency_popup_tobuy_content_b) + " "
            builder.append(middle)
            builder.setSpan(
                    ForegroundColorSpan(Color.parseColor("#000000")),
                    tobuyContent.length,
                    tobuyContent.length + middle.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            val tobuyContentC =
                    getString(R.string.cameraSetting_alert_frequency_popup_tobuy_content_c)
            builder.append(tobuyContentC)
            builder.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9B9B9B")),
                    tobuyContent.length + middle.length,
                    tobuyContent.length + middle.length + tobuyContentC.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // Cloud-subscribed devices also get the free and subscribed plan sections, each a
            // black title followed by grey content, separated by newlines.
            if  (cloudSubscribed) {
                builder.append("\n")
                val freeTitle = getString(R.string.cloud_alert_free_title)
                builder.append(freeTitle)
                builder.setSpan(
                        ForegroundColorSpan(Color.parseColor("#000000")),
                        tobuyContent.length + middle.length + tobuyContentC.length,
                        tobuyContent.length + middle.length + tobuyContentC.length + freeTitle.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                val freeContent = getString(R.string.cloud_alert_free_content)
                builder.append(freeContent)
                builder.setSpan(
                        ForegroundColorSpan(Color.parseColor("#9B9B9B")),
                        tobuyContent.length + middle.length + tobuyContentC.length + freeTitle.length,
                        tobuyContent.length + middle.length + tobuyContentC.length + freeTitle.length + freeContent.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                builder.append("\n")
                val subscribedTitle = getString(R.string.cloud_alert_subscribed_title)
                builder.append(subscribedTitle)
                builder.setSpan(
                        ForegroundColorSpan(Color.parseColor("#000000")),
                        tobuyContent.length + middle.length + tobuyContentC.length + freeTitle.length + freeContent.length,
                        tobuyContent.length + middle.length + tobuyContentC.length + freeTitle.length + freeContent.length + subscribedTitle.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                val subscribedContent = getString(R.string.cloud_alert_subscribed_content)
                builder.append(subscribedContent)
                builder.setSpan(
                        ForegroundColorSpan(Color.parseColor("#9B9B9B")),
                        tobuyContent.length + middle.length + tobuyContentC.length + freeTitle.length + freeContent.length + subscribedTitle.length,
                        tobuyContent.length + middle.length + tobuyContentC.length + freeTitle.length + freeContent.length + subscribedTitle.length + subscribedContent.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                builder.append("\n")
            }
            // The dialog's action button ends up calling subscribeCloud through
            // DialogButtonListener.
            showBuyDialog(
                    R.string.cameraSetting_alert_frequency_popup_tobuy,
                    builder,
                    R.string.cameraSetting_alert_frequency_may_text_pop_up_button, Runnable { this.subscribeCloud() })
        }
    }

    /**
     * Call before the view is created to receive the initial level as well as later changes.
     */
    fun setFrequencyListener(listener: CameraAlarmFrequencyActivity.FrequencyListener) {
        this.listener = listener
    }

    private fun subscribeCloud() {
        CloudManager.getInstance().openDefaultPurchase()
    }

    /**
     * Inflates the dialog layout with no parent, fills in title, message and button text, then
     * passes it to helper.showCustomDialog with submitTask wrapped in DialogButtonListener as the
     * last argument.
     */
    private fun showBuyDialog(
            textTitleResId: Int,
            messageBuilder: SpannableStringBuilder,
            buttonTextResId: Int,
            submitTask: Runnable
    ) {
        val dialogView = LayoutInflater.from(context).inflate(
                R.layout.dialog_fragment_camera_frequecy,
                null as ViewGroup?
        )
        // The close icon id comes from the cloud module's R class, not this app's.
        val closeBtn = dialogView.findViewById<ImageView>(com.syvolin.cloud.R.id.ivClose)
        val titleTv = dialogView.findViewById<TextView>(R.id.title)
        val contentTv = dialogView.findViewById<TextView>(R.id.text)
        val button = dialogView.findViewById<Button>(R.id.button)
        titleTv.setText(textTitleResId)
        contentTv.text = messageBuilder
        button.setText(buttonTextResId)
        helper.showCustomDialog(
                dialogView,
                button,
                closeBtn,
                true,
                false,
                false,
                null as OnDialogButtonClickListener?,
                DialogButtonListener(submitTask)
        )
    }

    /**
     * Both buttons dismiss the dialog; only the right one runs the action, and it does so after
     * dismissing.
     */
    private class DialogButtonListener(val action: Runnable) : OnDialogButtonClickListener {
        override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
            dialog?.dismiss()
        }

        override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
            dialog?.dismiss()
            action.run()
        }
    }
}
