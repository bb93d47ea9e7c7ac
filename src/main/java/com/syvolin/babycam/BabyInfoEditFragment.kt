/*
 * Lets the user create or edit a baby's profile (nickname, gender, birthday and avatar) and passes
 * each change to a presenter, which also saves and deletes the record and pushes stored values
 * back through the update methods. onCreate reads the fragment arguments and builds the presenter,
 * onResume attaches the input listeners, and onStart and onPause forward the lifecycle to the
 * presenter. An avatar is picked in a popup from the camera (after a permission check) or the
 * gallery; onActivityResult sends it to a crop activity and stores the cropped path. When the
 * delete flag is set, the fragment opens read-only behind an edit/delete/cancel panel until the
 * user taps edit.
 */
package com.syvolin.babycam

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.drawable.BitmapDrawable
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupWindow
import android.widget.RadioGroup

import com.dorvania.yicamera.widget.datepicker.DatePickerDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.uber.autodispose.AutoDispose
import com.syvolin.babycam.util.FileProvider7
import com.syvolin.babycam.util.GetPathFromUriForKitkatHelper
import com.syvolin.babycam.view.RoundShadowImageView
import com.syvolin.base.glide.ImageLoader
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.util.permission.PermissionHelper
import com.syvolin.base.util.permission.PermissionListener
import com.syvolin.base.view.calendar.CalendarDay
import com.syvolin.base.view.calendar.MaterialCalendarView
import com.syvolin.base.view.calendar.OnDateChangedListener2
import com.syvolin.log.AntsLog

import io.reactivex.functions.Consumer
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_baby_info_edit.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.regex.Pattern

class BabyInfoEditFragment : BaseUiFragment(), View.OnClickListener, RadioGroup.OnCheckedChangeListener, BabyInfoEditContract.View {
    /**
     * Created in onCreate, so it exists before onStart, onResume or onPause can reach it.
     */
    private lateinit var presenter: BabyInfoEditContract.Presenter
    private val TAG = BabyInfoEditFragment::class.java.simpleName
    /**
     * Read from the "baby_id" argument; stays BABYID_NOTSET when there are no arguments or the key
     * is absent.
     */
    private var babyId = BabyInfo.BABYID_NOTSET
    /**
     * Set from the "baby_info_delete" argument; true shows the edit panel in place of the save
     * button.
     */
    var showEdit = false
    private var uid: String? = null
    /**
     * Starts false and is flipped by the edit button; it is passed to enableEdit to lock or unlock
     * the inputs.
     */
    var isEditing = false
    private var popupCalendar: PopupWindow? = null
    private lateinit var mCalendarView: MaterialCalendarView
    /*头像路径配置，下同*/
    private val mStrPhotoSaveName = "baby_icon.jpg"
    /**
     * Directory for the camera photo; set only by initUserIconDir when external storage is
     * present, so it can stay null.
     */
    private var mStrPhotoSavePath: String? = null
    private var mStrPhotoFullPath: String? = null
    private var putUrl = ""
    private var getUrl = ""
    /**
     * Remembers whether the last picker was the gallery or the camera, so it can be opened again
     * if the crop screen returns no data.
     */
    private var rCode = 0
    private var mUserIconSetupPopupWindow: PopupWindow? = null
    private var nickWatcher: TextWatcher? = null
    private val permissionArrayScan = arrayOf(Manifest.permission.CAMERA)
    private lateinit var btnPhotograph: Button
    private lateinit var btnMobileAlbumForm: Button
    private lateinit var btnCancel: Button
    val USER_NAME_CHANGED_REQUEST_CODE = 6001   // 用户名修改
    val USER_DETAIL_REQUEST_CODE = 6002         // 用户界面
    val USER_CAMERA_REQUEST_CODE = 6003         // 手机自拍
    val USER_ALBUM_REQUEST_CODE = 6004          // 手机相册
    val USER_CROP_REQUEST_CODE = 6005           // 裁剪
    val USER_EMAIL_BIND_REQUEST_CODE = 6006     // 邮箱绑定
    val USER_MESSAGE_WARNING_TONE = 6007            // 消息提示音
    val USER_ICON_CAMERA_PATH = "/.ants/home/user_icon_camera/"  /* 头像设置相关 */
    companion object {
        /**
         * Shared across all instances; a successful save stores the returned id here.
         */
        var babyid : Long = BabyInfo.BABYID_NOTSET
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundles = this.arguments
        // Null when the fragment has no arguments, which is why the next assignments fall back to
        // BABYID_NOTSET.
        val id = bundles?.getLong("baby_id", BabyInfo.BABYID_NOTSET)
        if (this.arguments != null) {
            showEdit = this.arguments!!.getBoolean("baby_info_delete", false)
        }
        babyId = id ?: BabyInfo.BABYID_NOTSET
        uid = this.arguments?.getString("uid", null)
        // The presenter is bound to this id, so babyId must be set before this line.
        presenter = BabyInfoEditPresenter(babyId)
        presenter.setView(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_baby_info_edit, null)
    }

    override fun onPause() {
        super.onPause()
        presenter.pause()
    }

    override fun onResume() {
        super.onResume()
        // Removes the watcher from the last resume before making a new one, so repeated resumes do
        // not stack listeners that each call the presenter.
        etNick.removeTextChangedListener(nickWatcher)
        nickWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The text is trimmed before filtering, so "ab " becomes "ab" and matches the
                // filtered value: the field keeps its trailing space but the presenter gets "ab".
                val typedNick = etNick.text.toString().trim()
                val filteredNick = stringFilter(typedNick)
                if (!typedNick.equals(filteredNick)) {
                    // Calling setText runs afterTextChanged again; on that second pass the text
                    // already equals its filtered form, so it stops there, and the presenter
                    // receives the name twice. For example "ab c!1" is replaced by "abc1".
                    etNick.setText(filteredNick)
                }
                presenter.setBabyNickName(filteredNick)

                AntsLog.d(TAG, "afterTextChanged:babyInfo!!.nickName=" + filteredNick)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        }
        etNick.addTextChangedListener(nickWatcher)
        tvBirthday.setOnClickListener(this)
        rgGender.setOnCheckedChangeListener(this)
        findView<View>(R.id.rlBirthday).setOnClickListener(this)
        findView<View>(R.id.tvSave).setOnClickListener(this)
        ivUserIcon.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In view mode the inputs start locked because isEditing is still false.
        if (showEdit == true) {
            editPanel.visibility = View.VISIBLE
            tvSave.visibility = View.GONE
            enableEdit(isEditing)
        } else {
            editPanel.visibility = View.GONE
            tvSave.visibility = View.VISIBLE
        }
        cancel.setOnClickListener(this)
        delete.setOnClickListener(this)
        edit.setOnClickListener(this)
    }

    @SuppressLint("RestrictedApi")
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvSave -> {
                // The save emits the stored id; 0 counts as a failure. Either way the screen goes
                // back, and an error closes the whole activity instead.
                presenter.saveBabyInfo()
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(Consumer<Long> {
                            if (it != 0L) {
                                babyid = it
                            } else {
                                AntsLog.e(TAG, "save baby info failed !!!")
                            }
                            activity?.onBackPressed()
                        }, Consumer<Throwable> {
                            activity?.finish()
                        })
            }
            R.id.ivUserIcon -> {
                initUserIconDir()
                showUserIconSetupPopupWindow(v)
            }
            R.id.tvBirthday, R.id.rlBirthday -> {
                initDatePickerDialog()
            }
            R.id.delete -> {
                // A baby with a bound device gets only an information dialog; deletion is offered
                // only when none is bound.
                if (presenter.hasDeviceBindedToBaby()) {
                    (activity as BaseActivity).getHelper().showMessageDialog(
                            getString(R.string.baby_info_detial_popup_delete_head0),
                            R.string.baby_info_detial_popup_delete_content0,
                            Gravity.CENTER,
                            R.string.ok,
                            false,
                            null)

                } else {
                    (activity as BaseActivity).getHelper().showConfirmDialog(R.string.baby_info_detial_popup_delete_head,
                            R.string.baby_info_detial_popup_delete_content,
                            R.string.system_cancel,
                            R.string.system_yes,
                            object : OnDialogButtonClickListener {
                                // Only the right-hand (yes) button deletes; the left-hand one just
                                // closes the dialog.
                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
                                    presenter.deleteBabyInfo()
                                }

                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                }
            }
            R.id.edit -> {
                // Leaving view mode swaps the panel for the save button, so the edit button can be
                // pressed only once per screen.
                editPanel.visibility = View.GONE
                tvSave.visibility = View.VISIBLE
                isEditing = !isEditing
                enableEdit(isEditing)
            }
            R.id.cancel -> {
                // Reaches into the concrete presenter class, so this branch works only while the
                // presenter is a BabyInfoEditPresenter.
                val list = (presenter as BabyInfoEditPresenter).babyInfoManager.babylist
                // With no babies saved there is nothing to go back to, so the activity is closed
                // instead of popping back.
                if(list.size == 0){
                    activity?.finish()
                }else{
                    activity?.onBackPressed()
                }

            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Besides the radio group's own checked state, the selected flag is set by hand so that
        // drawables based on the selected state match the choice; updateBabyGender sets it the
        // same way.
        if (checkedId == R.id.rbMale) {
            rbMale.isSelected = true
            rbFemale.isSelected = false
            presenter.setBabyGender(BabyInfo.MALE)
        } else if (checkedId == R.id.rbFemale) {
            rbMale.isSelected = false
            rbFemale.isSelected = true
            presenter.setBabyGender(BabyInfo.FEMALE)
        }
    }

    private fun initDatePickerDialog() {
        val datePickerDialog = DatePickerDialog(context!!, 0)
        // Earliest date the picker offers.
        datePickerDialog.setStartDate(2010, 1, 1)
        datePickerDialog.showAt(Gravity.BOTTOM, 0f, 0f)
        // The listener is registered after showAt and before show; both calls stay, as this picker
        // expects.
        datePickerDialog.setOnDateSelectedListener(object : DatePickerDialog.OnDateSelectedListener {
            override fun onDateSelected(selectedTime: String?, formattedTime: String?) {
                // selectedTime is parsed as "yyyy-MM-dd" in the default time zone, so "2015-06-01"
                // becomes that day's local midnight in milliseconds, which both the label and the
                // presenter receive.
                val datePickerFormat = SimpleDateFormat("yyyy-MM-dd")
                val selectDate = datePickerFormat.parse(selectedTime)
                val dateL = selectDate.time
                updateBabyBirthDay(dateL)
                presenter.setBabyBirthDay(dateL)
                datePickerDialog.dismiss()
            }
        })
        datePickerDialog.show()
    }

    private fun initCalendarView() {
        val calendarView = layoutInflater.inflate(R.layout.alert_calendar_popupwindow_baby, null)
        calendarView.setOnTouchListener { _, _ ->
            getHelper().setBackgroundAlpha(1f, false)
            popupCalendar?.dismiss()
            false
        }
        mCalendarView = calendarView.findViewById<View>(R.id.calendarView) as MaterialCalendarView
        mCalendarView.setShowOtherDates(true)
        mCalendarView.setSelectedDate(DateUtils2.toCalendarDay(System.currentTimeMillis()))
        mCalendarView.setMaximumDate(DateUtils2.toCalendarDay(System.currentTimeMillis()))
        mCalendarView.setOnDateChangedListener(CalendarDateChangedListener())
        if (popupCalendar === null) {
            popupCalendar = PopupWindow(calendarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        }
        popupCalendar?.animationStyle = android.R.style.Animation_InputMethod
        popupCalendar?.isFocusable = true
        popupCalendar?.isOutsideTouchable = true
        popupCalendar?.setBackgroundDrawable(BitmapDrawable())
        popupCalendar?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        popupCalendar?.setOnDismissListener { getHelper().setBackgroundAlpha(1f, false) }
    }

    private inner class CalendarDateChangedListener : OnDateChangedListener2 {
        override fun onDateChanged(widget: MaterialCalendarView, date: CalendarDay?) {
            if (date != null) {
                tvBirthday.text = DateUtils.formatDateTime(
                        activity, date.calendar.timeInMillis,
                        DateUtils.FORMAT_ABBREV_MONTH)
                presenter.setBabyBirthDay(date.calendar.timeInMillis)
                popupCalendar?.dismiss()
            }
        }
    }

    /**
     * 加载宝宝头像
     *
     * @param url url
     */
    private fun loadBabyIcon(url: String) {
        Glide.with(activity!!.applicationContext).asBitmap().load(url)
                .apply(RequestOptions().centerCrop())
                .into(ivUserIcon!!)
    }

    private fun showUserIconSetupPopupWindow(view: View) {
        // Dims the screen before the popup appears; the dismiss listener below sets it back to
        // full opacity.
        getHelper().setBackgroundAlpha(0.7f, true)
        // The popup and its buttons are built once and reused; the settings below are applied
        // again on every show.
        if (mUserIconSetupPopupWindow == null) {
            val userIconSetupPopupWindowView = LayoutInflater.from(activity!!.applicationContext).inflate(R.layout.pop_setup_user_icon, null)
            // A tap on the backdrop outside the buttons closes the popup.
            userIconSetupPopupWindowView.setOnClickListener {
                if (mUserIconSetupPopupWindow != null && mUserIconSetupPopupWindow!!.isShowing) {
                    mUserIconSetupPopupWindow!!.dismiss()
                }
            }
            mUserIconSetupPopupWindow = PopupWindow(
                    userIconSetupPopupWindowView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true)
            initUserIconPopupWindow(userIconSetupPopupWindowView)
        }
        mUserIconSetupPopupWindow?.animationStyle = android.R.style.Animation_InputMethod
        mUserIconSetupPopupWindow?.isFocusable = true
        mUserIconSetupPopupWindow?.isOutsideTouchable = true
        mUserIconSetupPopupWindow?.setBackgroundDrawable(BitmapDrawable())
        mUserIconSetupPopupWindow?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        mUserIconSetupPopupWindow?.showAtLocation(view, Gravity.CENTER, 0, 0)
        mUserIconSetupPopupWindow?.setOnDismissListener { getHelper().setBackgroundAlpha(1f, false) }
    }

    /**
     * initialize headPortrait dir
     */
    private fun initUserIconDir() {
        // Without external storage the save path is not set, and onClickPhoto then shows a message
        // instead of opening the camera.
        if (getHelper().hasExternalStorage()) {  //存在SD卡
            val pathString = Environment.getExternalStorageDirectory().absolutePath + USER_ICON_CAMERA_PATH
            val path = File(pathString)
            if (!path.exists()) {
                path.mkdirs()
            }
            mStrPhotoSavePath = Environment.getExternalStorageDirectory().absolutePath + USER_ICON_CAMERA_PATH
        }
    }

    /**
     * 初始化
     */
    private fun initUserIconPopupWindow(view: View) {
        /** 拍照  */
        btnPhotograph = view.findViewById<View>(R.id.btnPhotograph) as Button
        /** 相册  */
        btnMobileAlbumForm = view.findViewById<View>(R.id.btnMobileAlbumForm) as Button
        /** 取消  */
        btnCancel = view.findViewById<View>(R.id.btnCancel) as Button

        //弹窗点击器
        btnPhotograph.setOnClickListener {
            // Asks for the CAMERA permission with request code 104; only a grant with that code
            // opens the camera, and a denial does nothing.
            PermissionHelper.forActivity(activity).requestPermissions(this, 104, permissionRequestListener,
                    *permissionArrayScan)
        }

        //打开系统相册
        btnMobileAlbumForm.setOnClickListener {
            // The popup closes before the gallery opens, and rCode records the gallery as the
            // source.
            mUserIconSetupPopupWindow!!.dismiss()
            val albumIntent = Intent(Intent.ACTION_GET_CONTENT)
            albumIntent.addCategory(Intent.CATEGORY_OPENABLE)
            albumIntent.type = "image/*"
            startActivityForResult(albumIntent, USER_ALBUM_REQUEST_CODE)
            rCode = USER_ALBUM_REQUEST_CODE
        }

        //取消
        btnCancel.setOnClickListener { mUserIconSetupPopupWindow!!.dismiss() }
    }

    /**拍照dialog是的监听器 */
    private val permissionRequestListener = object : PermissionListener {

        override fun onPermissionGranted(requestCode: Int) {
            if (requestCode == 104) {
                //打开系统相机
                onClickPhoto()
            }
        }

        // A denial is ignored: the popup stays open and no camera starts.
        override fun onPermissionsDenied(requestCode: Int, deniedPermissions: List<String>) {}
    }

    /**
     * 点击拍照
     * 先拍照
     */
    private fun onClickPhoto() {
        if (mUserIconSetupPopupWindow != null && mUserIconSetupPopupWindow!!.isShowing) {
            mUserIconSetupPopupWindow!!.dismiss()
        }
        // Needs initUserIconDir to have run first, which the avatar click does before showing the
        // popup.
        if (mStrPhotoSavePath != null && mStrPhotoSavePath!!.isNotEmpty()) {
            mStrPhotoFullPath = mStrPhotoSavePath + mStrPhotoSaveName
            val file = File(mStrPhotoSavePath, mStrPhotoSaveName)
            // An older photo at the same path is removed so that an earlier capture cannot be
            // mistaken for the new one.
            if (file.exists()) {
                file.delete()
            }
            // The camera app writes to this URI through the file provider; onActivityResult later
            // rebuilds the same fixed path to read the photo.
            val uri = FileProvider7.getUriForFile(context, file)
            //调用相机
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            //设置文件输出路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            startActivityForResult(intent, USER_CAMERA_REQUEST_CODE)
            rCode = USER_CAMERA_REQUEST_CODE
        } else {
            getHelper().showMessage(R.string.account_portrait_save)
        }

    }

    /**
     * 裁剪头像图片
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("NewApi")
    private fun resizeImage(uri: Uri) {
        val resizeImageIntent = Intent(activity, UserIconSelectActivity::class.java)
        // Turns the URI into a file path for the crop screen; when no path can be resolved,
        // nothing is launched and the pick is silently dropped.
        val userIconPath = GetPathFromUriForKitkatHelper.getPath(activity!!.applicationContext, uri)
        if (!TextUtils.isEmpty(userIconPath)) {  //单独的一个二级页面
            // The crop activity reads "UserIconFullPath" and is expected to return
            // "CroppedUserIconPath", which onActivityResult reads.
            resizeImageIntent.putExtra("UserIconFullPath", userIconPath)
            startActivityForResult(resizeImageIntent, USER_CROP_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        if (requestCode == USER_ALBUM_REQUEST_CODE) //相册选择返回
        {
            AntsLog.d(TAG, "USER_ALBUM_REQUEST_CODE")
            // This branch does not check resultCode; it needs external storage and a result intent
            // carrying data.
            if (getHelper().hasExternalStorage() && result != null) {
                val uri = result.data
                resizeImage(uri!!)
            }
        } else if (requestCode == USER_CAMERA_REQUEST_CODE) //相机返回
        {
            AntsLog.d(TAG, "USER_CAMERA_REQUEST_CODE")
            if (resultCode == android.app.Activity.RESULT_OK && getHelper().hasExternalStorage()) {
                // The photo is read from the fixed path handed to the camera, because the camera
                // result carries no file.
                mStrPhotoFullPath = mStrPhotoSavePath + mStrPhotoSaveName
                val uri = Uri.fromFile(File(mStrPhotoFullPath))
                resizeImage(uri)
            }
        } else if (requestCode == USER_CROP_REQUEST_CODE) {
            // A returned intent with a non-empty "CroppedUserIconPath" updates both the image and
            // the presenter; an empty path changes nothing.
            if (result != null) {
                val croppedUserIconPath = result.getStringExtra("CroppedUserIconPath")
                if (!TextUtils.isEmpty(croppedUserIconPath)) {
                    updateBabyIcon(croppedUserIconPath)
                    presenter.setBabyIcon(croppedUserIconPath)
                }
            } else {
                // With no result the previous picker is opened again, chosen by rCode: the gallery
                // intent is rebuilt, or the camera flow is repeated.
                if (rCode == USER_ALBUM_REQUEST_CODE) {
                    val albumIntent = Intent(Intent.ACTION_GET_CONTENT)
                    albumIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    albumIntent.type = "image/*"
                    startActivityForResult(albumIntent, USER_ALBUM_REQUEST_CODE)
                    rCode = USER_ALBUM_REQUEST_CODE
                } else if (rCode == USER_CAMERA_REQUEST_CODE) {
                    onClickPhoto()
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    override fun updateBabyIcon(path: String) {
        // An empty path shows the default avatar instead of loading a file.
        if (path.isEmpty()) {
            ImageLoader.loadWithPlaceholder(
                    activity,
                    R.drawable.baby_default_avatar,
                    ivUserIcon,
                    R.drawable.baby_default_avatar)
        } else {
            ImageLoader.loadWithDiskCache(
                    activity,
                    path,
                    ivUserIcon,
                    R.drawable.baby_default_avatar)
        }
    }

    override fun updateBabyGender(gender: Int) {
        // Any value other than MALE is shown as female.
        if (gender == BabyInfo.MALE) {
            rbMale.isSelected = true
            rbFemale.isSelected = false
        } else {
            rbMale.isSelected = false
            rbFemale.isSelected = true
        }
    }

    override fun updateBabyBirthDay(birthDay: Long) {
        // Formats the birthday by locale with an abbreviated month and the year shown.
        tvBirthday.text = DateUtils.formatDateTime(activity, birthDay, DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_YEAR)
    }

    override fun setSaveEnable(enable: Boolean) {
        tvSave.isEnabled = enable
    }

    override fun updateBabyNickName(nickname: String) {
        etNick.setText(nickname)
    }

    override fun showHeader(visible: Boolean) {
        // INVISIBLE keeps the header's space in the layout, so the content below does not shift.
        header.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun finish() {
        activity?.finish()
    }

    private fun addBabyInfo() {
        showLoading()
    }

    private fun updateBabyInfo() {
        showLoading()
    }

    private fun bindBabyInfoToDevice(uid: String) {

    }

    private fun stringFilter(text: String): String {
        val regEx = "[^a-zA-Z0-9\u4E00-\u9FA5]"
        val p = Pattern.compile(regEx)
        val m = p.matcher(text)
        return m.replaceAll("").trim()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Locks or unlocks every input together; the edit icon is visible only while editing is
     * enabled.
     */
    fun enableEdit(enable: Boolean) {
        etNick.isEnabled = enable
        rgGender.isEnabled = enable
        rbMale.isClickable = enable
        rbFemale.isClickable = enable
        tvBirthday.isClickable = enable
        tvBirthday.isEnabled = enable
        // Both the birthday label and its row are toggled, because either one opens the date
        // picker in onClick.
        rlBirthday.isClickable = enable
        rlBirthday.isEnabled = enable
        ivUserIcon.isEnabled = enable
        if (enable) {
            ivEditIcon.visibility = View.VISIBLE
        } else {
            ivEditIcon.visibility = View.GONE
        }
    }
}
