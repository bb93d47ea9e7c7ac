/*
 * Shows face snapshots cropped from the last week of alerts in a sticky-header grid grouped by
 * day, with a dropdown to filter by camera and a select mode for copying chosen images into the
 * phone gallery. loadPhotos queries alert records, expands each into one entry per detected face,
 * and appends a trailing entry with size 0 that the grid hides but whose header shows the photo
 * count. photoList, selectedCount and selectMode are shared by the adapter, the click listener and
 * the host FaceAlbumActivity, which drives setSelectMode, selectAll and saveData. Saving runs on
 * an IO scheduler and posts its UI updates back through the activity's handler. onCreateView must
 * run before onResume because it builds cameraNameList.
 */
package com.dorvania.yicamera.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.album.FaceAlbumActivity
import com.dorvania.yicamera.activity.album.FaceViewerActivity
import com.dorvania.yicamera.alertsupport.PictureLoader
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.bean.FileRecord
import com.dorvania.yicamera.db.AlertDbManager
import com.dorvania.yicamera.db.AlertManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.util.AlbumManager
import com.dorvania.yicamera.util.DateTimeUtil
import com.dorvania.yicamera.util.FileUtils
import com.dorvania.yicamera.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.view.CalendarPopupWindow
import com.syvolin.base.view.StickyGridHeadersBaseAdapter
import com.syvolin.base.view.StickyGridHeadersGridView
import com.syvolin.log.AntsLog
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The host activity must be a FaceAlbumActivity, since several methods cast activity to it without
 * a check.
 */
class FaceListFragment : BaseUiFragment(), View.OnClickListener {
    private var gridView: StickyGridHeadersGridView? = null
    private var emptyLayout: View? = null
    /**
     * Null until the first loadPhotos; setSelectMode, selectAll, saveData and both adapters
     * dereference it with !!, so they must not run before a load.
     */
    private var photoList: MutableList<FacePhoto>? = null
    private var photoAdapter: PhotoAdapter? = null
    private var selectMode = false
    /**
     * Kept in step incrementally by the item click listener and reset by selectAll and
     * setSelectMode; its value is pushed to the activity title.
     */
    private var selectedCount = 0
    private lateinit var popupDevices: CalendarPopupWindow
    private lateinit var devicesList: ListView
    /**
     * Pairs of display name and device uid; index 0 is the all-cameras entry whose empty uid tells
     * loadPhotos to query every device.
     */
    private lateinit var cameraNameList: MutableList<Pair<String, String>>
    private lateinit var cameraNickName: TextView
    /**
     * Indexes cameraNameList; it picks the uid to load and also decides which row
     * CameraAlertTypeAdapter highlights.
     */
    private var selectedCameraIndex = 0
    private lateinit var anchor: View
    private var uid: String? = null
    //默认显示item的数量，用于adapter统计选中个数比较
    private var showItemCount = true

    @JvmField internal val TAG = "FaceListFragment"

    /**
     * Redraws the grid when a downloaded alert image arrives so cells can pick up the new file;
     * failures are ignored.
     */
    private val imageLoadListener = object : PictureLoader.LoadCallback {
        override fun onSuccess() {
            photoAdapter?.notifyDataSetChanged()
        }

        override fun onFailure() {}
    }
    private fun showLoadingUi() {
        showLoading()
    }

    /**
     * Runs on the main thread through the activity handler; it reports success and leaves edit
     * mode even when individual copies failed, because saveDataTask catches those per photo.
     */
    private fun finishSaveUi() {
        AntsLog.d(TAG, "save data UI update")
        dismissLoading()
        helper.showMessage(R.string.profile_album_save_success)
        (activity as FaceAlbumActivity).exitEditMode()
    }

    /**
     * Builds a full-screen, focusable popup around the given view; returning false from the touch
     * handler leaves the event unconsumed after the popup is dismissed.
     */
    private fun getPopWindowByView(view: View): CalendarPopupWindow {
        val mPopupwidow = CalendarPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mPopupwidow.isFocusable = true
        mPopupwidow.setBackgroundDrawable(BitmapDrawable())
        mPopupwidow.animationStyle = R.style.popAlertAnimation
        // Touching the popup's content dismisses it
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return handleTouch(mPopupwidow, v, event)
            }
        })
        return mPopupwidow
    }
    private fun handleTouch(popup: CalendarPopupWindow, view: View, motionEvent: MotionEvent): Boolean {
        popup.dismiss();
        return false
    }

    /**
     * Rebuilds the list with the all-cameras entry first, then only devices that support face
     * detection, in the order DeviceManager returns them.
     */
    private fun initCameraNameList() {
        cameraNameList = java.util.ArrayList<Pair<String, String>>()
        cameraNameList.clear()
        cameraNameList.add(0, Pair(getString(R.string.alert_type_allProducts), ""))
        val devices = DeviceManager.getInstance().getAllDevices()
        for (info in devices.filter { it.isFaceDetectionSupported() }) {
            cameraNameList.add(Pair(info.nickName, info.uid))
        }
    }

    /**
     * Does nothing when the alert has no first-image URL. An expired push is refreshed through
     * AlertManager with a callback carrying the listener; otherwise the encrypted archive is
     * downloaded straight to the alert's image path. Throws if the fragment is detached, since
     * activity is dereferenced with !!.
     */
    private fun loadAlertImageFromServer(info: AlertInfo, listener: PictureLoader.LoadCallback) {
        AntsLog.d(TAG, "loadAlertImageFromServer $info")
        val firstImageUrls = info.getFirstImageUrls()
        if (firstImageUrls != null) {
            AntsLog.d(TAG, "loadAlertImageFromServer alertVideoThumbnailUrlPasswordInfo not null")
            val url = firstImageUrls.first
            val passwordInfo = firstImageUrls.second
            val imagePath = info.getImagePath(activity!!.applicationContext)
            if (info.isPushTimeout) {
                AntsLog.d(TAG, "loadAlertImageFromServer info expired")
                AlertManager.getInstance().updateAlertInfo(helper.getString("USER_NAME"), info,
                        AlertImageLoadCallback(info, this, listener))
            } else {
                AntsLog.d(TAG, "loadAlertImageFromServer alertVideoThumbnailUrlPasswordInfo null")
                PictureLoader().loadTarImage(activity!!.applicationContext, url, passwordInfo, imagePath, listener)
            }
        }
    }
    /**
     * The file name is the compact-formatted timestamp plus the face index, for example type 2
     * gives "<time>_2.jpg" in the DCIM folder. A photo already recorded by AlbumManager, or one
     * whose copy fails, is skipped; otherwise a media-scan broadcast makes the gallery list it.
     */
    private fun saveImageToGallery(timestamp: Long, picturePath: String, type: Int) {
        val pathDir = FileUtils.getYiCameraDcimDir() + "/"
        val dir = File(pathDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val path = pathDir + DateTimeUtil.formatCompactTimestamp(timestamp) + "_" + type + ".jpg"
        if (!AlbumManager.getInstance().isPhotoSaved(path) && FileUtils.copyFile(picturePath, path)) {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val file = File(path)
            val uri = Uri.fromFile(file)
            mediaScanIntent.data = uri
            if(activity != null) activity!!.sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * Called off the main thread by saveData, so UI work is posted to the activity handler. Each
     * checked entry's name holds the alert time as text for parseLong, and exceptions are caught
     * per photo so one failure does not stop the rest.
     */
    private fun saveDataTask() {
        (activity as FaceAlbumActivity).handler.post(Runnable { showLoadingUi() })
        AntsLog.e(TAG, "save data started")
        for (photo in photoList!!) {
            if (photo.checked) {
                try {
                    saveImageToGallery(java.lang.Long.parseLong(photo.name), photo.path, photo.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        AntsLog.d(TAG, "save data finished")
        (activity as FaceAlbumActivity).handler.post(Runnable { finishSaveUi() })
    }

    /**
     * Leaving select mode clears every check, redraws and zeroes the count; entering it only sets
     * the flag, which also stops onResume from reloading and wiping the checks.
     */
    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
        if (!selectMode) {
            for (photo in photoList!!) {
                photo.checked = false
            }
            photoAdapter!!.notifyDataSetChanged()
            resetSelectedCount()
        }
    }

    fun resetSelectedCount() {
        selectedCount = 0
    }

    /**
     * Toggles the camera dropdown, anchored below the anchor view.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.cameraSelect -> {
                if (popupDevices.isShowing) {
                    popupDevices.dismiss()
                } else {
                    popupDevices.showAsDropDown(anchor)
                }
            }
        }
    }

    /**
     * An optional uid argument chooses which camera is preselected in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = arguments?.getString("uid")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView = inflater.inflate(R.layout.fragment_photo_face, null)
        gridView = contentView.findViewById<View>(R.id.photoGridView) as StickyGridHeadersGridView
        cameraNickName = contentView.findViewById<View>(R.id.cameraNickName) as TextView
        emptyLayout = contentView.findViewById(R.id.photoEmptyLayout)
        gridView!!.onItemClickListener = PhotoItemClickListener()
        // Pausing Glide while the grid scrolls and resuming at idle stops image loads for cells
        // that only pass by.
        gridView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Glide.with(this@FaceListFragment).resumeRequests()
                } else {
                    Glide.with(this@FaceListFragment).pauseRequests()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }
        })

        anchor = contentView.findViewById(R.id.anchor)
        contentView.findViewById<View>(R.id.cameraSelect).setOnClickListener(this)
        // The popup content gets a bottom margin equal to the navigation bar height so its list is
        // not drawn under that bar.
        val menuView = LayoutInflater.from(activity).inflate(R.layout.alert_message_popupwindow, null)
        val contentLL = menuView.findViewById<View>(R.id.content_ll) as LinearLayout
        val layoutParams = contentLL.layoutParams as RelativeLayout.LayoutParams
        layoutParams.setMargins(0, 0, 0, ScreenUtils.navigationBarHeight)
        contentLL.layoutParams = layoutParams
        devicesList = menuView.findViewById<View>(R.id.cameraTypeList) as ListView
        popupDevices = getPopWindowByView(menuView)
        // Must come before the adapter is set and before the uid lookup below, since both read
        // cameraNameList.
        this.initCameraNameList()
        devicesList.adapter = CameraAlertTypeAdapter(activity)
        // Choosing a row reloads the grid for that uid, where the empty uid of row 0 means every
        // device, then updates the label and closes the popup.
        devicesList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedCameraIndex = position
                loadPhotos(cameraNameList.get(selectedCameraIndex).second)
                cameraNickName.text = cameraNameList.get(selectedCameraIndex).first
                popupDevices.dismiss()
            }

        }
        // An unknown uid leaves index 0 (all cameras); if several rows match, the last one wins.
        if (uid == null) {
            selectedCameraIndex = 0
        } else {
            for(i in cameraNameList.indices){
                if(cameraNameList.get(i).second.equals(uid)){
                    selectedCameraIndex = i
                }
            }
        }
        devicesList.setSelection(selectedCameraIndex)
        cameraNickName.text = cameraNameList.get(selectedCameraIndex).first
        return contentView
    }

    /**
     * Reloads on every resume, so returning from the viewer picks up new alerts, but not in select
     * mode where a reload would drop the checks.
     */
    override fun onResume() {
        super.onResume()
        AntsLog.d(TAG, "FaceListFragment onResume")
        if (!selectMode) {
            loadPhotos(cameraNameList.get(selectedCameraIndex).second)
        }
    }

    /**
     * Also forwards showItemCount, always false after this point, to the grid.
     */
    fun loadPhotos(uid: String) {
        showItemCount = false
        var devicesUidList : List<String>
        // The all-cameras case uses every device uid, including devices that were filtered out of
        // the dropdown.
        if(uid.isEmpty()){
            devicesUidList = DeviceManager.getInstance().getAllDevices().map { it.uid }
        }else{
            devicesUidList = listOf(uid)
        }
        // The time window runs from a week ago to the end of today, that is today's start plus
        // 86400000 ms, with at most 100000 rows.
        val alertInfoList = AlertDbManager.getInstance().getAlertInfo(0, "", listOf(24), AlertInfo.getWeekAgoMillis(), DateTimeUtil.getTodayStartMillis() + 86400000L, 0, 100000, devicesUidList)
        photoList = ArrayList<FacePhoto>()
        for (info in alertInfoList) {
            val path = info.getImagePath(activity)
            // The path is cut at ".png", so ".../a.png" becomes ".../a" and faces become
            // ".../a_0.jpg", ".../a_1.jpg" and so on.
            var withouIndex = path.split(".png")
            val pathWithoutSuffix = withouIndex[0]
            // A faceCount of 0 gives -1 here, so the alert adds no entries but its image may still
            // be downloaded below.
            val lastFaceIndex = info.faceCount - 1
            if(lastFaceIndex >= 0){
                for (index in 0..lastFaceIndex) {
                    val photo = FacePhoto()
                    photo.name = info.time.toString()
                    photo.path = pathWithoutSuffix + "_" + index + ".jpg"
                    photo.checked = false
                    // size holds the start-of-day millis of the alert and serves as header id, so
                    // faces from the same day share one header.
                    photo.size = DateTimeUtil.getStartOfDay(info.time)
                    photo.url = photo.path
                    photo.type = index
                    photo.uid = info.did
                    photoList!!.add(photo)
                }
            }
            // Only the .png alert image is checked; if it is missing, it is fetched and
            // imageLoadListener redraws the grid on success.
            val f = File(path)
            if (!f.exists()) {
                loadAlertImageFromServer(info, imageLoadListener)
            }
        }
        // With results, a trailing entry with size 0 is appended: its header id 0 groups it alone,
        // getView hides its cell and getHeaderView shows the count there.
        if (photoList!!.size == 0) {
            emptyLayout!!.visibility = View.VISIBLE
        } else {
            val photo = FacePhoto()
            photo.size = 0
            photoList!!.add(photo)
            emptyLayout!!.visibility = View.GONE
        }
        // The adapter is created once; later loads replace photoList, which the adapter reads
        // through the outer field, so notifying it is enough.
        if (photoAdapter != null) {
            photoAdapter!!.notifyDataSetChanged()
        } else {
            photoAdapter = PhotoAdapter(activity)
            gridView!!.adapter = photoAdapter
        }
        gridView!!.setShowItemCount(showItemCount)
    }

    /**
     * Checks or clears every entry, including the trailing count entry, and reports the new total
     * to the activity title.
     */
    fun selectAll(selectAll: Boolean) {
        for (photo in photoList!!) {
            photo.checked = selectAll
        }
        // The trailing count entry is excluded from the selected total.
        if (selectAll) {
            selectedCount = photoList!!.size
            // For example 5 faces plus the trailing entry give size 6, so the count becomes 5.
            if (photoList!!.isNotEmpty() && photoList!!.last().size <= 0) selectedCount--
        } else {
            selectedCount = 0
        }
        photoAdapter!!.notifyDataSetChanged()
        (activity as FaceAlbumActivity).updateTitle(selectedCount)
        AntsLog.d(TAG, "photoAllChoose size :$selectedCount")
    }

    /**
     * Queues saveDataTask on the IO scheduler with a 100 ms delay.
     */
    fun saveData() {
        AntsLog.e(TAG, "save data")
        Schedulers.io().scheduleDirect({ saveDataTask() }, 100, TimeUnit.MILLISECONDS)
    }

    /**
     * Reads the fragment's photoList on every call, so it always shows the latest load.
     */
    inner class PhotoAdapter(private val context: Context?) : BaseAdapter(), StickyGridHeadersBaseAdapter {

        override fun getCount(): Int {
            return photoList!!.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Equal ids form one sticky section: day photos share their start-of-day millis and the
         * trailing entry uses 0.
         */
        override fun getHeaderId(position: Int): Long {
            return photoList?.get(position)!!.size
        }

        /**
         * Day headers show today or yesterday text when formatRelativeDateTime yields one,
         * otherwise month and day from Date, whose month is zero-based, hence the +1. The trailing
         * entry's header is centred and shows size minus one, the number of real photos.
         */
        override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
            val info = photoList!![position]
            val viewHolder: HeadViewHolder
            var view = convertView
            if (view == null) {
                viewHolder = HeadViewHolder()
                view = LayoutInflater.from(context).inflate(R.layout.album_title, parent, false)
                viewHolder.textView = view.findViewById<View>(com.dorvania.yicamera.yilife.R.id.albumTitle) as TextView
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as HeadViewHolder
            }
            val date: String
            if (info.size > 0) {
                Log.d("FaceListFragment", "info headerID :" + info.size)
                date = DateTimeUtil.formatRelativeDateTime(getString(R.string.album_today), getString(R.string.album_yesterday), DateTimeUtil.formatDateTime(info.size))
                viewHolder.textView!!.gravity = Gravity.CENTER_VERTICAL
                if (TextUtils.isEmpty(date)) {
                    val calendar = Date(info.size)
                    viewHolder.textView!!.text = getString(R.string.system_date, calendar.month+1, calendar.date)
                } else {
                    viewHolder.textView!!.text = date
                }
            } else {
                viewHolder.textView!!.gravity = Gravity.CENTER
                date = String.format(getString(R.string.album_photo_count), photoList!!.size-1)
                viewHolder.textView!!.text = date
            }
            return view!!
        }

        override fun getItem(position: Int): Any {
            return photoList!![position]
        }

        /**
         * Real photos show their select overlay when checked and load url, or path when url is
         * empty, with a placeholder; the trailing entry's cell is hidden.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var viewHolder: GridViewHolder
            val info = photoList!![position]
            var view = convertView
            if (convertView == null) {
                viewHolder = GridViewHolder()
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_photo, null)
                viewHolder.imageView = view!!.findViewById<View>(R.id.ivImage) as ImageView
                viewHolder.imageView?.scaleType = ImageView.ScaleType.FIT_CENTER
                viewHolder.selectView = view!!.findViewById(R.id.select)
                view!!.tag = viewHolder
            } else {
                viewHolder = view!!.tag as GridViewHolder
            }
            if (info.size > 0) {
                if (info.checked) {
                    viewHolder.selectView!!.visibility = View.VISIBLE
                } else {
                    viewHolder.selectView!!.visibility = View.GONE
                }
                view?.visibility = View.VISIBLE
                val url = info.url
                Glide.with(this@FaceListFragment).asDrawable()
                        .load(if (TextUtils.isEmpty(url)) info.path else url)
                        .thumbnail(0.5f).apply(RequestOptions().placeholder(R.drawable.img_camera_pic_def).centerInside())
                        .into(viewHolder.imageView!!)
            } else {
                view?.visibility = View.GONE
            }
            return view!!
        }
    }

    /**
     * Negative positions are ignored. In select mode a tap toggles the photo and adjusts
     * selectedCount; otherwise the viewer is opened with the photo path and device uid.
     */
    internal inner class PhotoItemClickListener : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            if (position < 0) return
            val photo = photoList!![position]
            if (selectMode) {
                photo.checked = !photo.checked
                if (photo.checked) {
                    selectedCount++
                } else {
                    selectedCount--
                }
                // When enabled, the trailing entry is checked exactly when all real photos are,
                // for example 5 selected with list size 6.
                if(showItemCount){
                    photoList!![photoList!!.size - 1].checked = selectedCount == photoList!!.size - 1
                }
                (activity as FaceAlbumActivity).updateTitle(selectedCount)
                photoAdapter!!.notifyDataSetChanged()
            } else {
                val intent = Intent(activity, FaceViewerActivity::class.java)
                intent.putExtra("photopath", photo.path)
                intent.putExtra("uid", photo.uid)
                startActivity(intent)
            }
        }
    }

    private class HeadViewHolder {
        var textView: TextView? = null
    }

    private class GridViewHolder {
        var imageView: ImageView? = null
        var selectView: View? = null
    }

    /**
     * Rows of the camera dropdown; the row at selectedCameraIndex gets the highlight colour and
     * the rest the default text colour.
     */
    inner class CameraAlertTypeAdapter(mContext: Context?) : BaseAdapter() {

        private val inflater: LayoutInflater = LayoutInflater.from(mContext)

        override fun getCount(): Int {
            return cameraNameList.size
        }

        override fun getItem(position: Int): Any {
            return cameraNameList.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, group: ViewGroup?): View {
            val map = cameraNameList.get(position)
            val name = map.first
            var convertView = convertView
            // 获取listview对应的item的布局
            val holder: ViewHolderType
            if (convertView == null) {
                holder = ViewHolderType()
                convertView = inflater.inflate(R.layout.alert_dynamic_item, null)
                holder.textView = convertView!!.findViewById<View>(R.id.itemNickname) as TextView
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolderType
            }
            holder.textView!!.text = name
            if (selectedCameraIndex == position) {
                holder.textView!!.setTextColor(resources.getColor(R.color.alert_filter_selected_bg))
            } else {
                holder.textView!!.setTextColor(resources.getColor(R.color.black80))
            }
            return convertView!!
        }
    }

    inner class ViewHolderType {
        var textView: TextView? = null
    }

    /**
     * Reuses FileRecord fields: name carries the alert time, size the start-of-day millis, type
     * the face index, and uid the alert's device id.
     */
    inner class FacePhoto : FileRecord() {
        var uid: String? = null
    }
}
