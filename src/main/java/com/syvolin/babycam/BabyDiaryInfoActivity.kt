/*
 * Shows one baby diary entry (a photo and a caption) and lets the user open the full image, save
 * the photo, share it, delete the entry or edit the caption. The entry either arrives whole in the
 * intent or is fetched by time and id through BabyDiaryManager. Both paths end in setDiaryInfo,
 * which sets the title, starts a Glide load and calls resetView. resetView switches read or edit
 * layout from the shared isEdit flag, and the save menu item exists only in edit mode. Saving
 * writes the trimmed text into babyDiary before editDiary sends it.
 */
package com.syvolin.babycam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.uber.autodispose.AutoDispose
import com.syvolin.babycam.diary.BabyDiary
import com.syvolin.babycam.util.BitmapUtil
import com.syvolin.babycam.util.DateUtil
import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.ImageUtils
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.util.SecurityHttpUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.nio.charset.Charset
import java.util.TimeZone

/**
 * Serves as the click listener for its five image buttons and handles the bar's menu through
 * onMenuItemClick.
 */
class BabyDiaryInfoActivity : SimpleBarRootActivity() {

    /**
     * Read from the "baby_id" extra, 0 if absent; it selects the BabyDiaryManager instance and the
     * list query.
     */
    private var babyId: Long = 0L
    /**
     * Used only when no whole diary is passed: diaryId picks the entry, and diaryTime centres the
     * query window.
     */
    private var diaryId: Long = 0L
    private var diaryTime: Long = 0L
    /**
     * True while the caption is being edited; set from the intent and by the edit button, and
     * cleared after a successful save.
     */
    private var isEdit: Boolean = false
    /**
     * Decoded photo kept from the Glide callback; downloadPic does nothing until it is set.
     */
    private var bitmap: Bitmap? = null
    private var babyDiary: BabyDiary? = null
    /**
     * Zone used to format the title; it is assigned in onCreate before either load path can reach
     * setDiaryInfo.
     */
    private lateinit var timezone: TimeZone
    private var babyDiaryManager: BabyDiaryManager? = null

    /**
     * Reads the extras and picks the time zone, then loads the diary by one of two paths. Before
     * the diary arrives, taps on the image and share do nothing and delete's confirm returns
     * early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baby_diary_info)
        babyId = intent.getLongExtra("baby_id", 0)
        isEdit = intent.getBooleanExtra("baby_diary_info_edit", false)
        val timezoneId = intent.getStringExtra("device_timezone_id")
        // An empty or missing id falls back to the phone's default zone; TimeZone.getTimeZone
        // returns GMT for ids it does not recognise.
        timezone = if (TextUtils.isEmpty(timezoneId))
            TimeZone.getDefault()
        else
            TimeZone.getTimeZone(timezoneId)

        babyDiaryManager = BabyDiaryManager.instance(BabyModuleManager.user.getUserId(), babyId)
        if (intent.hasExtra("baby_diary_info")) {
            // On this path the diary is shown at once, with no query.
            babyDiary = intent.getSerializableExtra("baby_diary_info") as BabyDiary
            setDiaryInfo()
        } else {
            // Both default to 0 when absent; queryDiaryByDiaryId then falls back to the first
            // result in its window.
            diaryId = intent.getLongExtra("diaryId", 0)
            diaryTime = intent.getLongExtra("diaryTime", 0)
            queryDiaryByDiaryId()
        }
        findViewById<ImageView>(R.id.ivDiaryPic).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivDiaryDownload).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivDiaryDelete).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivDiaryEdit).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivDiaryShare).setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Lays out edit or read mode from isEdit. It runs after each load, after a successful save and
     * from the edit button, so each branch sets every view it touches instead of relying on the
     * previous state.
     */
    private fun resetView() {
        if (isEdit) {
            addTextMenu(R.id.save, R.string.save)
            findViewById<ImageView>(R.id.ivDiaryDownload).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llOperat).visibility = View.GONE
            findViewById<TextView>(R.id.tvDiaryDesc).visibility = View.GONE
            findViewById<View>(R.id.vLine).visibility = View.GONE
            // The counter starts from the existing caption's GBK byte count, or 0 if there is
            // none. It must follow addTextMenu because showDescriptionLength looks up the save
            // item.
            val length = babyDiary?.description?.toByteArray(Charset.forName("gbk"))?.size ?: 0
            showDescriptionLength(length)
            // Puts the cursor at the end of the text; the selection is in characters, not bytes.
            val selection = babyDiary?.description?.length ?: 0
            findViewById<EditText>(R.id.etDiaryDesc).visibility = View.VISIBLE
            findViewById<EditText>(R.id.etDiaryDesc).setText(babyDiary?.description)
            findViewById<EditText>(R.id.etDiaryDesc).setSelection(selection)
            findViewById<EditText>(R.id.etDiaryDesc).isFocusable = true
            findViewById<EditText>(R.id.etDiaryDesc).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.etDiaryDesc).requestFocus()
            // Paired with removeTextChangedListener in the read branch, so the counter updates
            // only while editing.
            findViewById<EditText>(R.id.etDiaryDesc).addTextChangedListener(textWatcher)
            // Asks for the keyboard both through the window mode and directly, so it appears as
            // edit mode opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById(R.id.etDiaryDesc), 0)
        } else {
            // The save item exists only after an edit session, so it is removed only when present.
            if (getMenu(R.id.save) != null) {
                removeMenu(R.id.save)
            }
            // Read mode shows the caption in a TextView and hides the editor and both length
            // views.
            findViewById<TextView>(R.id.tvDiaryDesc).text = babyDiary?.description
            findViewById<View>(R.id.vLine).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivDiaryDownload).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llOperat).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDiaryDesc).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvLengthThanTip).visibility = View.GONE
            findViewById<TextView>(R.id.tvLength).visibility = View.GONE
            findViewById<EditText>(R.id.etDiaryDesc).visibility = View.GONE
            findViewById<EditText>(R.id.etDiaryDesc).clearFocus()
            findViewById<EditText>(R.id.etDiaryDesc).removeTextChangedListener(textWatcher)
        }
    }

    /**
     * Recomputes the counter after each change; the other two callbacks are empty.
     */
    val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Length is counted in GBK bytes, where a Chinese character takes two
            val length = s?.toString()?.toByteArray(Charset.forName("gbk"))?.size!!
            showDescriptionLength(length)
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /** Shows the description's length, in GBK bytes, against its cap of 50, and enables save only within it. */
    private fun showDescriptionLength(length: Int) {
        // Above 50 bytes the too-long tip shows and save is greyed and disabled; at 50 or less
        // save is enabled in the accent colour.
        findViewById<TextView>(R.id.tvLengthThanTip).visibility =
            if (length > 50) View.VISIBLE else View.GONE
        getMenu(R.id.save).isEnabled = length <= 50
        (getMenu(R.id.save) as TextView).setTextColor(
            resources.getColor(if (length > 50)
                R.color.color_9B9B9B
            else
                R.color.button_blue_style_normal_state_color))
        findViewById<TextView>(R.id.tvLength).visibility = View.VISIBLE
        // A Chinese UI counts two bytes per character, so 30 bytes reads "15/25"; other languages
        // show raw bytes, "30/50". Odd counts are truncated, so 31 bytes also reads "15/25".
        var lengthTxt = BaseApplication.instance().getAppConfig().getLanguage().isChineseLanguage().let { chinese ->
            if (chinese) {
                "${length / 2}/25"
            } else {
                "$length/50"
            }
        }
        val lengthSpan = SpannableString(lengthTxt)
        // The span covers all but the last three characters, so the "/25" or "/50" suffix keeps
        // its default colour. For example, 52 bytes in Chinese gives "26/25" with "26" in red, and
        // 40 bytes gives "20/25" with "20" grey.
        lengthSpan.setSpan(ForegroundColorSpan(resources.getColor(
            if (length > 50) R.color.color_FF2C2C else R.color.color_9B9B9B)),
            0, lengthTxt.length - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tvLength).text = lengthSpan
    }

    /**
     * Fills the screen from babyDiary, which must already be set. The title is the time, a
     * full-width comma, then the date, both in the device zone.
     */
    private fun setDiaryInfo() {
        title = StringBuilder().append(
            DateUtil.formatToHourMinute(
                babyDiary!!.createTime,
                timezone
            )
        ).append("，").append(
            DateUtil.formatToYearMonthDay(
                babyDiary!!.createTime,
                timezone
            )
        ).toString()
        // With a nonce, the URL goes through SecurityHttpUtil.wrapUrl; otherwise the stored URL is
        // loaded as is.
        val imageUrl = if (TextUtils.isEmpty(babyDiary!!.nonce)) {
            babyDiary!!.imageUrl
        } else {
            SecurityHttpUtil.wrapUrl(babyDiary!!.imageUrl, babyDiary!!.nonce)
        }
        // Loads as a Bitmap so the listener can keep it for downloadPic; the placeholder shows
        // until then, and ARGB_8888 is requested.
        Glide.with(this).asBitmap()
            .load(GlideUrl(imageUrl))
            .apply(RequestOptions().placeholder(com.syvolin.base.R.drawable.ic_message_pic)
                .format(DecodeFormat.PREFER_ARGB_8888)
            )
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean)
                : Boolean {
                    // Returning false lets Glide carry on with its default failure handling.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean)
                : Boolean {
                    // Sizes the image view to the full screen width, with the height taken from
                    // the local thumbnail's aspect ratio. Index 0 is used as width and index 1 as
                    // height.
                    resource?.let {
                        bitmap = it
                        val widths = BitmapUtil.getBitmapDimension(babyDiary?.getThumbnailLocalPath(this@BabyDiaryInfoActivity))
                        // Missing or non-positive dimensions give a square. Otherwise a 640x480
                        // thumbnail on a 1080-wide screen gives 1080*480/640 = 810; multiplying
                        // first keeps integer division from dropping to 0.
                        val imageHeight: Int = if (widths[0] <= 0 || widths[1] <= 0) ScreenUtils.helper.getScreenWidth(this@BabyDiaryInfoActivity)
                        else ScreenUtils.helper.getScreenWidth(this@BabyDiaryInfoActivity) * widths[1] / widths[0]
                        val params = RelativeLayout.LayoutParams(
                            ScreenUtils.helper.getScreenWidth(this@BabyDiaryInfoActivity),
                            imageHeight
                        )
                        findViewById<ImageView>(R.id.ivDiaryPic).layoutParams = params
                        findViewById<ImageView>(R.id.ivDiaryPic).setImageBitmap(it)

                        val downloadParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                        downloadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        // Pins the download button near the image's bottom-right; with a height of
                        // 810 its top margin is 660.
                        downloadParams.topMargin = imageHeight - 150
                        downloadParams.rightMargin = resources.getDimensionPixelSize(R.dimen.layout_margin_20dp)
                        findViewById<ImageView>(R.id.ivDiaryDownload).layoutParams = downloadParams
                    }
                    // Returning false lets Glide still deliver the same bitmap to ivDiaryPic
                    // through into().
                    return false
                }
            })
            .into(findViewById<ImageView>(R.id.ivDiaryPic))
        // Runs straight after the load starts, not after it finishes, so the layout mode does not
        // wait for the image.
        resetView()
    }

    private fun showDeleteDialog() {
        helper.showDialog(R.string.baby_diary_delete_pop1, R.string.baby_diary_delete_pop2,
            R.string.system_delete2, R.string.cancel, false, object : OnDialogButtonClickListener {
                // The left button carries the delete label and starts deletion; the right one only
                // closes the dialog.
                override fun onDialogLeftBtnClick(simpleDialog: SimpleDialog?) {
                    deleteDiary()
                }
                override fun onDialogRightBtnClick(simpleDialog: SimpleDialog?) {
                }
            })
    }

    /**
     * Writes the kept bitmap to a new .jpg path through FileProcessTask; nothing happens while the
     * image has not loaded.
     */
    private fun downloadPic() {
        if (bitmap != null) {
            FileProcessTask.Builder()
                .setBitmap(bitmap)
                .setFilePath(ImageUtils.createExternalFilePath(".jpg"))
                .setCallback(object : FileProcessTask.ProcessCompletedCallback {
                    override fun onComplete(filepath: String) {
                        // A media scanner broadcast makes the saved file show up in gallery apps,
                        // before the success message appears.
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        intent.data = Uri.fromFile(File(filepath))
                        sendBroadcast(intent)
                        helper.showMessage(getString(R.string.cloud_videoDownloadSuccessful))
                    }
                    override fun onFailure() {

                    }
                })
                .build()
                .execute()
        }
    }

    /**
     * Shows loading and asks the manager to delete by id. On a true result the screen closes with
     * RESULT_OK, which lets the caller refresh.
     */
    private fun deleteDiary() {
        val diary = babyDiary ?: return
        showLoading()
        babyDiaryManager?.deleteDiary(diary.id)?.observeOn(AndroidSchedulers.mainThread())?.let {
            it.subscribe(object : BaseObserver<Boolean>() {
                override fun onNext(flag: Boolean) {
                    this@BabyDiaryInfoActivity.dismissLoading()
                    if (flag) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            })
        }
    }

    /**
     * Sends the whole diary, whose caption onMenuItemClick has just replaced. On success it sets
     * RESULT_OK but stays on screen and returns to read mode.
     */
    private fun editDiary() {
        val diary = babyDiary ?: return
        showLoading()
        babyDiaryManager?.editDiary(diary)?.observeOn(AndroidSchedulers.mainThread())?.let {
            it.subscribe(object : BaseObserver<Boolean>() {
                override fun onNext(flag: Boolean) {
                    this@BabyDiaryInfoActivity.dismissLoading()
                    if (flag) {
                        setResult(Activity.RESULT_OK)
                        this@BabyDiaryInfoActivity.isEdit = false
                        this@BabyDiaryInfoActivity.resetView()
                    }
                }
            })
        }
    }

    /**
     * Save first drops focus and hides the keyboard, then stores the trimmed caption into
     * babyDiary before editDiary sends it. The 50-byte limit is kept by disabling this item.
     */
    override fun onMenuItemClick(view: View) {
        super.onMenuItemClick(view)
        when (view.id) {
            R.id.save -> {
                findViewById<EditText>(R.id.etDiaryDesc)?.clearFocus()

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
                babyDiary?.description = findViewById<EditText>(R.id.etDiaryDesc).text.trim().toString()
                editDiary()
            }
        }
    }

    /**
     * Fetches diaries within 1000 either side of diaryTime (for example, 5000 queries 4000 to
     * 6000). AutoDispose binds the subscription to the activity's scope.
     */
    private fun queryDiaryByDiaryId() {
        BabyDiaryManager.instance(BabyModuleManager.user.getUserId(), babyId)
            ?.getDiaryList(babyId, diaryTime - 1000, diaryTime + 1000)
            ?.observeOn(AndroidSchedulers.mainThread())?.let {
            it.`as`(AutoDispose.autoDisposable<List<BabyDiary>>(scopeProvider)).subscribe(
                object : BaseObserver<List<BabyDiary>>() {
                    override fun onNext(t: List<BabyDiary>) {
                        // Prefers the entry whose id matches diaryId, taking the last one if there
                        // are duplicates; otherwise it takes the first. An empty list leaves the
                        // screen unfilled.
                        if (t.isNotEmpty()) {
                            t.forEach {  diary ->
                                if (diary.id == diaryId) {
                                    babyDiary = diary
                                }
                            }
                            if (babyDiary == null) {
                                babyDiary = t[0]
                            }
                            if (babyDiary != null) {
                                setDiaryInfo()
                            }
                        }
                    }
                })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivDiaryPic -> {
                // Passes the diary itself to the full-image screen, so that screen needs no query.
                babyDiary?.let { startActivity(Intent(this@BabyDiaryInfoActivity, BabyDiaryInfoImageActivity::class.java)
                    .putExtra("baby_diary_info", it)) }
            }
            R.id.ivDiaryDownload -> {
                downloadPic()
            }
            R.id.ivDiaryDelete -> {
                showDeleteDialog()
            }
            R.id.ivDiaryEdit -> {
                // Switches to edit mode locally only; nothing is sent until the save menu item is
                // pressed.
                isEdit = true
                resetView()
            }
            R.id.ivDiaryShare -> {
                // The share fragment receives the current diary, including any caption saved in
                // this session.
                babyDiary?.let { BabyDiaryShareFragment.newInstance(it).show(supportFragmentManager) }
            }
        }
    }
}
