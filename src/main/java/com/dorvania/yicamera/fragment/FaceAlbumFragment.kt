/*
 * Shows face crops taken from face-type alerts in a three-column grid, and lets the hosting
 * FaceManageActivity switch on a select mode and copy the chosen faces into the camera's DCIM
 * folder. loadFaces queries alerts for one device uid or, when uid is empty, every known device,
 * and turns each alert into one FaceItem per detected face. faceList is the one list that the
 * adapter, click handling and saving all read. Selection lives in each item's isSelected flag plus
 * the running selectedCount. Missing alert pictures are downloaded in the background, and each
 * finished download triggers a debounced grid refresh.
 */
package com.dorvania.yicamera.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.album.FaceManageActivity
import com.dorvania.yicamera.activity.album.FaceViewerActivity
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter
import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.alert.AlertRepository2
import com.dorvania.yicamera.alertsupport.PictureLoader
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.util.AlbumManager
import com.dorvania.yicamera.util.DateTimeUtil
import com.dorvania.yicamera.util.FileUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.ui.BaseUiFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

class FaceAlbumFragment : BaseUiFragment(), BaseRecyclerAdapter.ItemClickListener {
    private var uid: String? = null
    private var emptyView: View? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: FaceAdapter? = null
    /**
     * While true, taps toggle selection instead of opening the viewer, and onResume skips
     * reloading a non-empty list so the selection survives.
     */
    private var selectMode = false
    /**
     * Kept in step with the isSelected flags by onItemClick, selectAll and clearSelection; it is
     * never recounted from faceList.
     */
    private var selectedCount = 0
    private val faceList: MutableList<FaceItem> = ArrayList()

    /**
     * One face crop of an alert. index is the face's position within that alert and picks both the
     * crop file name and the saved gallery file name.
     */
    class FaceItem {
        var index = 0
        var time: Long = 0
        var imagePath: String? = null
        var label: String? = null
        var isSelected = false
        var alertUid: String? = null

        // The full picture path is accepted but not kept.
        fun setSourcePath(path: String?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or empty uid makes loadFaces cover all devices and also allows missing
        // pictures to be fetched.
        uid = arguments?.getString("uid")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_face, null)
        recyclerView = view.findViewById(com.syvolin.babycam.R.id.recyclerView)
        recyclerView?.setLayoutManager(GridLayoutManager(activity, 3))
        adapter = FaceAdapter(R.layout.fragment_face_item)
        adapter?.setOnItemClickListener(this)
        recyclerView?.setAdapter(adapter)
        emptyView = view.findViewById(R.id.photoEmptyLayout)
        return view
    }

    override fun onItemClick(view: View?, position: Int) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored rather than used to
        // index faceList.
        if (position < 0) {
            return
        }
        val item = faceList[position]
        // In select mode a tap flips the item and moves selectedCount by one, then pushes the
        // count to FaceManageActivity, which the cast requires as host.
        if (selectMode) {
            item.isSelected = !item.isSelected
            if (item.isSelected) {
                selectedCount++
            } else {
                selectedCount--
            }
            (activity as FaceManageActivity).updateSelectedCount(selectedCount)
            adapter?.notifyDataSetChanged()
        } else {
            // Outside select mode the tap opens FaceViewerActivity with the crop path, the alert's
            // device uid, and the relative-time label sent as alert_time.
            StatisticHelper.reportEventWithContext(getActivity(), "Message_facemanage_face_Click", HashMap<String, String?>())
            val intent = Intent(activity, FaceViewerActivity::class.java)
            intent.putExtra("photopath", item.imagePath)
            intent.putExtra("uid", item.alertUid)
            intent.putExtra("alert_time", item.label)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume except while selecting over a non-empty list, because a reload
        // rebuilds faceList and would drop the selection.
        if (!selectMode || faceList.size <= 0) {
            loadFaces(uid ?: "")
        }
    }

    fun selectAll(select: Boolean) {
        for (item in faceList) {
            item.isSelected = select
        }
        selectedCount = if (select) faceList.size else 0
        adapter?.notifyDataSetChanged()
    }

    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
        // Entering or leaving select mode both start with nothing selected.
        clearSelection()
        adapter?.notifyDataSetChanged()
    }

    fun clearSelection() {
        for (item in faceList) {
            item.isSelected = false
        }
        selectedCount = 0
    }

    val selectedItemCount: Int
        get() = selectedCount

    fun getFaceCount(): Int {
        return faceList.size
    }

    /**
     * The copy loop runs on an IO thread after a 100 ms delay. A failing item is logged and
     * skipped, and the result is posted through handler once every selected item has been tried.
     */
    fun saveSelectedFaces() {
        showLoading()
        Schedulers.io().scheduleDirect({
            for (item in faceList) {
                if (item.isSelected) {
                    try {
                        saveImageToGallery(item.time, item.imagePath!!, item.index)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            handler.post {
                (activity as FaceManageActivity).exitEditMode()
                dismissLoading()
                helper.showMessage(R.string.profile_album_save_success)
            }
        }, 100, TimeUnit.MILLISECONDS)
    }

    /**
     * Runs the alert query on the calling thread, then rebuilds faceList from scratch.
     */
    fun loadFaces(uid: String) {
        val uidList = mutableListOf<String>()
        if (uid.isEmpty()) {
            val devices = DeviceManager.getInstance().getAllDevices()
            for (device in devices) {
                uidList.add(device.uid)
            }
        } else {
            uidList.add(uid)
        }
        // The window runs from Alert.minTime() to the start of tomorrow (today's start plus
        // 86,400,000 ms), limited to the face alert type.
        val faceAlerts = AlertRepository2.alertDao?.queryAlerts(
            UserManager.getInstance().userInfo.userAccount,
            uidList.toTypedArray(),
            Alert.minTime(),
            DateTimeUtil.getTodayStartMillis() + 24 * 60 * 60 * 1000L,
            intArrayOf(Alert.typeFace())
        )
        faceList.clear()

        faceAlerts?.forEach {
            // Crop paths derive from the alert picture path. For /d/a.png with faceCount 2, the
            // base /d/a gives /d/a_0.jpg and /d/a_1.jpg.
            val fullImagePath = it.getPicPathSingle(activity!!.applicationContext)!!
            val imagePath = fullImagePath.split(".png")[0]

            // A faceCount of zero or less makes from negative, so that alert adds no items.
            val from = it.faceCount - 1
            if (from >= 0) {
                for (i in 0..from) {
                    val faceItem = FaceItem()
                    faceItem.label = it.getRelativeTime(activity!!)
                    faceItem.imagePath = "${imagePath}_$i.jpg"
                    faceItem.isSelected = false
                    faceItem.time = it.time
                    faceItem.index = i
                    faceItem.alertUid = it.deviceUid
                    faceItem.setSourcePath(fullImagePath)
                    faceList.add(faceItem)
                }
            }

            // A download starts only when the alert picture itself is missing and the fragment's
            // uid field, not the parameter, is empty.
            if (!File(fullImagePath).exists() && TextUtils.isEmpty(this.uid)) {
                fetchAlertImage(it, faceImageCallback)
            }
        }

        if (faceList.size == 0) {
            emptyView!!.visibility = View.VISIBLE
        } else {
            emptyView!!.visibility = View.GONE
        }
        // The grid is redrawn 500 ms later through scheduleRefresh, not here.
        scheduleRefresh()
    }

    /**
     * Downloads an alert picture using the path and key from firstPair. An alert without a pair is
     * skipped.
     */
    private fun fetchAlertImage(alert: Alert, callback: PictureLoader.LoadCallback) {
        val facePair = alert.firstPair ?: return
        val path = facePair.first
        val key = facePair.second
        val fullPicPath = alert.getPicPathSingle(activity!!.applicationContext)
        // For an expired alert the record is updated first. The pair is then read again from
        // alert, and the load runs on the main thread, disposed together with this fragment's
        // scope.
        if (alert.isExpired) {
            AlertRepository2.updateAlert(alert)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<Alert>(this.scopeProvider))
                .subscribe(object : BaseObserver<Alert>() {
                    override fun onNext(updatedAlert: Alert) {
                        val refreshedPair = alert.firstPair ?: return
                        val refreshedPath = refreshedPair.first
                        val refreshedKey = refreshedPair.second
                        // The update can finish after the fragment detaches, so the load runs only
                        // while an activity is there to supply the context.
                        if (activity != null) {
                            val refreshedPicPath = alert.getPicPathSingle(activity!!.applicationContext)
                            val loader = PictureLoader()
                            loader.loadTarImage(
                                activity!!.applicationContext,
                                refreshedPath,
                                refreshedKey,
                                refreshedPicPath,
                                callback
                            )
                        }
                    }
                })
        } else {
            val loader = PictureLoader()
            loader.loadTarImage(
                activity!!.applicationContext,
                path, key, fullPicPath,
                callback
            )
        }
    }

    inner class FaceAdapter(layoutResId: Int) : BaseRecyclerAdapter(layoutResId) {
        override fun getItemCount(): Int {
            return faceList.size
        }

        override fun bindItem(holder: BaseRecyclerAdapter.SparseViewHolder?, position: Int) {
            val item = faceList[position]
            val faceImage = holder!!.getImageView(R.id.faceImage)
            // Glide loads only a crop whose file already exists; otherwise the image view is left
            // as it is until a later refresh.
            if (!TextUtils.isEmpty(item.imagePath) && File(item.imagePath).exists()) {
                Glide.with(this@FaceAlbumFragment)
                    .asBitmap()
                    .load(item.imagePath)
                    .thumbnail(0.5f)
                    .apply(RequestOptions().centerCrop())
                    .into(faceImage)
            }
            val faceText = holder.getTextView(R.id.faceText)
            faceText?.text = item.label

            // The select marker is hidden outside select mode, and in select mode it shows the
            // selected or unselected drawable.
            if (selectMode) {
                holder.getImageView(R.id.select)?.visibility = View.VISIBLE
                if (item.isSelected) {
                    holder.getImageView(R.id.select)?.setImageResource(R.drawable.alert_item_select)
                } else {
                    holder.getImageView(R.id.select)?.setImageResource(R.drawable.alert_item_unselect)
                }
            } else {
                holder.getImageView(R.id.select)?.visibility = View.GONE
            }
        }
    }

    /**
     * One shared Runnable, so removeCallbacks in scheduleRefresh can find a pending refresh.
     */
    private val refreshTask = Runnable { refreshAdapter() }

    /**
     * Debounces refreshes: each call cancels the pending one and reposts it with a 500 ms delay,
     * so a burst of finished downloads ends in a single notifyDataSetChanged.
     */
    fun scheduleRefresh() {
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, 500)
    }

    private fun refreshAdapter() {
        adapter?.notifyDataSetChanged()
    }

    private val faceImageCallback: PictureLoader.LoadCallback = object : PictureLoader.LoadCallback {
        override fun onSuccess() {
            scheduleRefresh()
        }

        override fun onFailure() {
        }
    }

    /**
     * 保存到系统相册
     */
    private fun saveImageToGallery(timestamp: Long, fullImagePath: String, index: Int) {
        // Copies one crop into the DCIM folder named by FileUtils, creating the folder first if it
        // is absent.
        val galleryPath = FileUtils.getYiCameraDcimDir() + "/"
        val galleryDir = File(galleryPath)

        if (!galleryDir.exists()) {
            galleryDir.mkdirs()
        }

        // The compact timestamp plus the face index keeps faces of one alert apart. A path that
        // AlbumManager reports as already saved is not copied again.
        val fileName = DateTimeUtil.formatCompactTimestamp(timestamp) + "_$index.jpg"
        val savePath = galleryPath + fileName

        if (!AlbumManager.getInstance().isPhotoSaved(savePath)) {
            // 复制文件到系统相册
            if (FileUtils.copyFile(fullImagePath, savePath)) {
                // 通知系统相册更新
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                val file = File(savePath)
                val contentUri = Uri.fromFile(file)
                mediaScanIntent.setData(contentUri)
                activity?.sendBroadcast(mediaScanIntent)
            }
        }
    }
}
