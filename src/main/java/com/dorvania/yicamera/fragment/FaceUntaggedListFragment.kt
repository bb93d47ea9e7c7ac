/*
 * Shows a three-column grid of face images from one device's recent alerts that have no face tag
 * yet, and opens a tagging screen when one is tapped. The first resume calls loadAlerts, which
 * fetches alerts for the device in the "uid" argument and hands matching ones to FaceTagManager.
 * The grid is filled only in faceTagCallback.onFaceImages, which keeps untagged faces, sorts them
 * and refreshes the adapter. faceImageList backs the adapter, and alertList holds the alerts
 * handed over. The callback is registered in onCreate and removed in onDestroy, together with the
 * saved alerts.
 */
package com.dorvania.yicamera.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.alert.AlertRepository2
import com.dorvania.yicamera.alert.AlertViewModel
import com.dorvania.yicamera.facetag.FaceImage
import com.dorvania.yicamera.facetag.FaceTag
import com.dorvania.yicamera.facetag.FaceTagCallback
import com.dorvania.yicamera.facetag.FaceTagManager
import com.dorvania.yicamera.facetag.FaceTagPayload
import com.dorvania.yicamera.facetag.view.FaceTagActivity
import com.dorvania.yicamera.util.ImageLoader
import com.bumptech.glide.request.RequestOptions
import com.uber.autodispose.AutoDispose
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Collections

class FaceUntaggedListFragment : BaseUiFragment(), View.OnClickListener {

    private val logTag = "FaceUnTaggedListFragment"

    private var loaded = false
    private var uid: String? = null

    var faceImageList = ArrayList<FaceImage>()
    var alertList = ArrayList<Alert>()

    /**
     * Ignores positions outside the current list, such as a tap arriving while the list is being
     * cleared or refilled.
     */
    private fun onFaceClicked(v: View, pos: Int) {
        if (faceImageList.isNotEmpty() && pos < faceImageList.size) {
            val faceImage = faceImageList[pos]
            val imagePath = faceImage.imagePath
            // A negative id, or one FaceTagManager has no tag for, falls back to a lookup by the
            // feature MD5. That lookup gives -1 when nothing matches. The resolved id is only
            // logged, because the intent carries the whole FaceImage.
            var faceId = faceImage.faceid
            if (faceId < 0 || FaceTagManager.getInstance().getFaceTagById(faceId) == null) {
                val f = FaceTagManager.getInstance().findFaceFeatureByMd5(faceImage.featureMd5)
                faceId = if (f == null) -1 else f.faceId
            }
            val intent = Intent(activity, FaceTagActivity::class.java)
            intent.putExtra("key_face_image", faceImage)
            intent.putExtra("key_alert_id", faceImage.alertId)
            intent.putExtra("uid", uid)
            AntsLog.d("FaceTagActivity", "info.getMId() = " + faceImage.alertId)
            AntsLog.d("FaceTagActivity", "faceid = $faceId")
            AntsLog.d("FaceTagActivity", "info.getMDid() = " + uid)
            AntsLog.d("FaceTagActivity", "faceImage.imagePath = " + faceImage.imagePath)
            // Started from the host activity, so result code 10004 is delivered to the activity's
            // onActivityResult rather than to this fragment's.
            activity?.startActivityForResult(intent, 10004)
        }
    }

    /**
     * Picks the largest whole unit of elapsed time, rounding down. For example, 90 minutes ago
     * gives days = 0 and hours = 1, so it shows the hour string with 1. Thirty seconds ago gives 0
     * minutes, which falls to the generic string.
     */
    private fun formatTimeAgo(ts: Long): String {
        val days = (System.currentTimeMillis() - ts) / (1000L * 3600L * 24L)
        // A zero or negative timestamp is treated as unknown and gets the generic text, whatever
        // days works out to.
        if (ts > 0) {
            return if (days > 0) {
                getString(R.string.face_before_day, days)
            } else {
                val hours = (System.currentTimeMillis() - ts) / (1000L * 3600L)
                if (hours > 0) {
                    getString(R.string.face_before_hour, hours)
                } else {
                    val mins = (System.currentTimeMillis() - ts) / (1000L * 60L)
                    if (mins > 0) {
                        getString(R.string.face_before_minute, mins)
                    } else {
                        getString(R.string.face_alert_time_ago)
                    }
                }
            }
        } else {
            return getString(R.string.face_alert_time_ago)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        uid = arguments?.getString("uid")


        ViewModelProviders.of(this).get(AlertViewModel::class.java)

        // Paired with removeListener in onDestroy so the manager does not keep calling into a
        // destroyed fragment.
        FaceTagManager.getInstance().addListener(faceTagCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_face_tagged_list, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        FaceTagManager.getInstance().removeListener(faceTagCallback)
        // Releases the alerts this fragment handed over in loadAlerts.
        FaceTagManager.getInstance().removeAlerts(alertList)
    }

    override fun onResume() {
        super.onResume()
        // Loads only once per fragment instance, so later resumes keep the grid as it is.
        if (!loaded) {
            loaded = true
            loadAlerts()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<RecyclerView>(R.id.faceRv)) {
            layoutManager = GridLayoutManager(activity, 3)
            // The adapter reads faceImageList directly, so it only needs notifyDataSetChanged
            // after the list changes.
            adapter = FaceImageGridAdapter().apply {
                setItemClickListener { v, pos -> onFaceClicked(v, pos) }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
    }


    inner class FaceImageGridAdapter : BaseAdapter2(R.layout.fragment_face_tagged_grid_item) {
        override fun getItemCount(): Int {
            return faceImageList.size
        }

        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder?, position: Int) {
            // Binds one face, showing its image with a placeholder drawable while loading and its
            // age as relative text from formatTimeAgo.
            val f = faceImageList[position]
            ImageLoader.displayWithOptions(
                this@FaceUntaggedListFragment.context,
                f.imagePath,
                holder?.getImageView(R.id.ivFace),
                RequestOptions().placeholder(R.drawable.ic_user_def).centerInside(),
                null
            )
            holder?.getTextView(R.id.tvName)?.text = formatTimeAgo(f.time)
        }
    }

    /**
     * Does nothing unless the fragment is attached, because it needs the activity and the string
     * helper.
     */
    fun loadAlerts() {
        if (!isAdded) {
            return
        }
        // Cleared before either branch so that onFaceImages rebuilds the grid from scratch instead
        // of appending duplicates.
        faceImageList.clear()
        // Alerts that are already held are handed over again, with no network request.
        if (this.alertList.size != 0)
            FaceTagManager.getInstance().saveAlertList(this.alertList)
        else {
            if (activity != null) {
                (activity as BaseActivity).showLoading()
            }
            // The cloud end of the window is now. The local start is 259,200,000 ms earlier with a
            // cloud service, or 86,400,000 ms earlier without one.
            val requestCloudTime = System.currentTimeMillis()
            var requestLocalTime = 0L
            // With a cloud service three days of alerts are fetched, otherwise one day
            if (CloudManager.getInstance().isHasService()) {
                requestLocalTime = System.currentTimeMillis() - 3L * 24L * 3600L * 1000L
            } else {
                requestLocalTime = System.currentTimeMillis() - 1L * 24L * 3600L * 1000L
            }
            // Throws if the fragment was created without a "uid" argument. The fetch runs on the
            // io scheduler, and the results arrive on the main thread. AutoDispose ends the
            // subscription with the fragment's scope.
            AlertRepository2.fetchAlertListNoCache(
                helper.getString("USER_NAME"),
                this.uid!!, requestLocalTime, requestCloudTime
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<List<Alert?>?>() {
                    override fun onNext(alerts: List<Alert?>) {
                        //加载最新告警
                        for (alert in alerts) {
                            // Because of the && order, updateArchived() runs on every non-null
                            // alert, even one from another device, before deviceUid is compared.
                            if (alert != null && alert.updateArchived() && alert.deviceUid == uid) {
                                alertList.add(alert)
                            }
                        }
                        AntsLog.d(logTag, "------1------ alertlist.size = ${alertList.size}")
                        if (alertList.isNotEmpty()) {
                            FaceTagManager.getInstance().saveAlertList(alertList)
                        } else {
                            if (activity != null) {
                                (activity as BaseActivity).dismissLoading()
                            }
                        }
                    }
                })
        }
    }
    private val faceTagCallback: FaceTagCallback = object :
        FaceTagCallback {
        override fun onFaceTagPayloads(faceKeys: List<FaceTagPayload>?) {

        }

        override fun onFaceTags(faceTags: List<FaceTag>?) {

        }

        override fun onFaceImages(alertlist: List<FaceImage>?) {
            AntsLog.d(logTag, "------2------ alertlist.size = " + alertlist?.size)
            alertlist?.forEach {
                AntsLog.d(logTag, "------------ faceid = " + it?.faceid)
                AntsLog.d(logTag, "------------ faceid = " + it?.featureMd5)
            }
            // Closes the loading indicator opened in loadAlerts once face images arrive.
            if (activity != null) {
                (activity as BaseActivity).dismissLoading()
            }
            if (alertlist != null && alertlist.isNotEmpty()) {
                val tempfacelist = ArrayList<FaceImage>()
                // Keep only faces that have no tag yet
                for (item in alertlist) {
                    val faceTag: FaceTag? =
                        FaceTagManager.getInstance().getFaceTagByImage(item)
                    // A face counts as untagged when FaceTagManager finds no tag for its image.
                    if (faceTag == null) {
                        tempfacelist.add(item)
                    }
                }
                AntsLog.d(logTag, "------2------ temp_facelist.size = " + tempfacelist.size)
                faceImageList.addAll(tempfacelist)
                // Sorted with FaceImage's own Comparable ordering.
                Collections.sort(faceImageList)
            }
            // Runs even for a null or empty result so that the grid shows the cleared list. The
            // safe calls skip this when the view no longer exists.
            this@FaceUntaggedListFragment.view?.findViewById<RecyclerView>(R.id.faceRv)?.adapter?.notifyDataSetChanged()
        }
    }
}
