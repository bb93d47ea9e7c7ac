/*
 * Shows a diary entry as a full-screen dialog card and lets the user save that card as an image or
 * send it to another app. On creation it asks the package manager for activities that accept a
 * plain-text send and fills appInfoVos, which the inner adapter lists in a horizontal row. The
 * download button and a tap on an app both render the llShare card into a bitmap, write it to a
 * new external .jpg through FileProcessTask and ask the media scanner to index it. Only the app
 * path then goes on to doSharePic with the written file. A diary must be set through setBabyDiary
 * or newInstance before the view is created, because onViewCreated dereferences it.
 */
package com.syvolin.babycam

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.model.GlideUrl
import com.syvolin.babycam.diary.BabyDiary
import com.syvolin.babycam.util.FileProvider7
import com.syvolin.base.BaseApplication
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.glide.ImageLoader
import com.syvolin.base.util.ImageUtils
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.util.SecureUrl

import java.io.File

class BabyDiaryShareFragment : DialogFragment(), View.OnClickListener {
    /**
     * Filled by getShareApps and read by position in both the adapter and doSharePic, so an
     * adapter position indexes straight into this list; it is cleared before each fill.
     */
    val appInfoVos = ArrayList<ShareAppInfo>()
    private var babyDiary: BabyDiary? = null

    fun setBabyDiary(babyDiary: BabyDiary?) {
        this.babyDiary = babyDiary
    }

    /**
     * Sends an explicit ACTION_SEND to the chosen activity by package and class name, so no
     * chooser appears. The diary text goes both in the standard text extra and under a custom key.
     * If path names no existing file, the intent goes out with text only and no stream. The
     * position must be valid for appInfoVos.
     */
    private fun doSharePic(position: Int, path: String) {
        val appInfoVo = appInfoVos[position]
        val intent = Intent()
        val cmp = ComponentName(appInfoVo.packageName, appInfoVo.launcherName)
        intent.component = cmp
        intent.action = Intent.ACTION_SEND
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_TEXT, babyDiary?.description)
        intent.putExtra("Kdescription", babyDiary?.description)
        // Assigning flags replaces any flags already on the intent rather than adding to them.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val file = File(path)
        if (file.exists()) {
            // FileProvider7 turns the file into a Uri for the receiving app in place of a raw file
            // path.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider7.getUriForFile(activity, file))
        }
        startActivity(intent)
    }

    /**
     * A null bitmap makes this a no-op, so neither the listener nor the toast fires. The listener
     * decides what follows the write: with one, the path is handed on for sharing; without one, a
     * toast confirms the save.
     */
    private fun downloadPic(bitmap: Bitmap?, listener: GenerateFielPathListener?) {
        bitmap?.let {
            FileProcessTask.Builder()
                .setBitmap(bitmap)
                .setFilePath(ImageUtils.createExternalFilePath(".jpg"))
                .setCallback(object : FileProcessTask.ProcessCompletedCallback {
                    override fun onComplete(filepath: String) {
                        // The scan broadcast lets gallery apps see the newly written jpg.
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        filepath.let {
                            val file = File(it)
                            intent.data = Uri.fromFile(file)
                            context?.sendBroadcast(intent)

                            listener?.let {
                                listener.onFilePath(filepath)
                            } ?: kotlin.run {
                                // The toast is skipped when the task reports an empty path.
                                if (!TextUtils.isEmpty(filepath)) {
                                    Toast.makeText(
                                        context,
                                        "Download Finish", Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }

                    override fun onFailure() {}
                })
                .build()
                .execute()
        }
    }

    /**
     * bitmap宽高等于contentview的宽高
     */
    private fun generateBitmap(view: View?): Bitmap? {
        var bitmap: Bitmap? = null
        // The size comes from llShare's current on-screen layout, so it only has meaning after
        // that view has been laid out; before that both values are zero.
        val width = requireView().findViewById<LinearLayout>(R.id.llShare).width
        val height = requireView().findViewById<LinearLayout>(R.id.llShare).height
        view?.let {
            view.clearFocus()
            view.isPressed = false

            // Caching, background colour and alpha are saved, then forced so the capture is fully
            // opaque on a transparent background; they are put back after the copy.
            val willNotCache = view.willNotCacheDrawing()
            view.setWillNotCacheDrawing(false)
            val color = view.drawingCacheBackgroundColor
            view.drawingCacheBackgroundColor = Color.TRANSPARENT
            val alpha = view.alpha
            view.alpha = 1.0f

            // A cache built with a non-transparent background does not match the transparent
            // capture, so it is dropped first.
            if (color != Color.TRANSPARENT) {
                view.destroyDrawingCache()
            }

            val matchParentSpec = View.MeasureSpec.makeMeasureSpec(
                width,
                View.MeasureSpec.EXACTLY
            )
            val widthSpec = View.MeasureSpec.makeMeasureSpec(
                height,
                View.MeasureSpec.EXACTLY
            )
            // Measuring and laying out at exactly the captured size makes the drawing cache match
            // it; for example, an llShare of 1000x600 px yields a 1000x600 bitmap.
            view.measure(matchParentSpec, widthSpec)
            view.layout(0, 0, width, height)
            view.buildDrawingCache()
            val cachedBitmap = view.drawingCache
            cachedBitmap?.let {
                // The copy is needed because destroyDrawingCache on the following lines recycles
                // the cache bitmap.
                bitmap = Bitmap.createBitmap(cachedBitmap)
                view.alpha = alpha
                view.destroyDrawingCache()
                view.setWillNotCacheDrawing(willNotCache)
                view.drawingCacheBackgroundColor = color
            }
        }
        return bitmap
    }

    /**
     * Each activity that accepts a text/plain send becomes one ShareAppInfo with its label,
     * package, activity class name and icon, in the order the resolver returns them.
     */
    private fun getShareApps() {
        appInfoVos.clear()

        var resInfoList: MutableList<ResolveInfo>? = null
        val sendIntent = Intent(Intent.ACTION_SEND, null)
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT)
        sendIntent.type = "text/plain"
        val pManager: PackageManager? = activity?.packageManager
        pManager?.let {
            resInfoList = pManager.queryIntentActivities(
                sendIntent,
                0
            )
        }

        // With no attached activity there is no package manager, so the list stays empty and the
        // adapter shows no apps.
        if (resInfoList == null) {
            return
        }

        for (resInfo in resInfoList!!) {
            val appName = resInfo.loadLabel(pManager).toString()
            val packageName = resInfo.activityInfo.packageName
            val launcherName = resInfo.activityInfo.name
            val icon = resInfo.loadIcon(pManager)

            appInfoVos.add(
                ShareAppInfo(
                    appName,
                    packageName,
                    launcherName,
                    icon
                )
            )
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivClose -> {
                dismiss()
            }
            // Saves the card without sharing; passing null as the listener makes downloadPic show
            // the toast instead.
            R.id.ivDiaryDownload -> {
                val view: LinearLayout? = requireView().findViewById(R.id.llShare)
                val bitmap = generateBitmap(view)
                downloadPic(bitmap, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // The diary comes from newInstance and is not kept, so a dialog recreated with its screen
        // closes; the screen's share button opens it again.
        if (savedInstanceState != null) dismiss()
        getShareApps()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A transparent window background lets the layout's own shapes form the visible dialog.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return inflater.inflate(R.layout.dialog_baby_diary_share, container)
    }

    /**
     * The picture is reloaded on every resume. A local thumbnail that exists on disk is used
     * first; otherwise the remote image url is used, signed with the nonce when one is present.
     */
    override fun onResume() {
        super.onResume()

        babyDiary?.let {
            val localFilePath: String? = it.getThumbnailLocalPath(context)
            if (!TextUtils.isEmpty(localFilePath) && File(localFilePath).exists()) {
                ImageLoader.load(
                    context,
                    localFilePath,
                    requireView().findViewById<ImageView>(R.id.ivDiaryPic)
                )
            } else {
                var url = it.imageUrl
                if (!TextUtils.isEmpty(it.nonce)) {
                    url = SecureUrl.buildSecureUrl(it.imageUrl, it.nonce)
                }
                ImageLoader.load(
                    context,
                    GlideUrl(url),
                    requireView().findViewById<ImageView>(R.id.ivDiaryPic)
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog ?: return
        val window = dialog.window ?: return
        // The window is sized to the screen's short side by its long side, a portrait full-screen
        // shape whatever the orientation; activity!! throws if the fragment is detached.
        val width = ScreenUtils.helper.getScreenShortSide(activity!!)
        val height = ScreenUtils.helper.getScreenLongSide(activity!!)
        window.setLayout(width, height)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.rvAppList).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvAppList).adapter = AppInfoAdapter().apply {
            // Each tap on an app captures the card again, saves it, and then shares the saved file
            // with the app at the tapped position.
            setItemClickListener { itemView, position ->
                val view: LinearLayout? = requireView().findViewById(R.id.llShare)
                val bitmap = generateBitmap(view)
                downloadPic(bitmap, object : GenerateFielPathListener {
                    override fun onFilePath(path: String) {
                        doSharePic(position, path)
                    }
                })
            }
        }

        // An app configuration flag chooses which badge image the card shows.
        if (BaseApplication.getInstance().appComponent.appConfig().useShareMark()) {
            requireView().findViewById<ImageView>(R.id.ivShareType).setImageResource(R.drawable.baby_diary_share_mark)
        } else {
            requireView().findViewById<ImageView>(R.id.ivShareType).setImageResource(R.drawable.bg_baby_diary_share_camera_type)
        }

        // The picture width is the screen's short side less a 30dp margin on each side. For
        // example, a 1080 px short side at 3x density, where 30dp is 90 px, gives 1080 - 180 = 900
        // px; the height is a fixed 165dp.
        val width = ScreenUtils.helper.getScreenShortSide(activity!!) - resources.getDimensionPixelSize(R.dimen.layout_margin_30dp) * 2
        val height = resources.getDimensionPixelSize(R.dimen.height_165dp)
        val params = LinearLayout.LayoutParams(width, height)
        requireView().findViewById<ImageView>(R.id.ivDiaryPic).layoutParams = params

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivDiaryDownload).setOnClickListener(this)

        // babyDiary!! throws if no diary was set before the view was created.
        requireView().findViewById<TextView>(R.id.tvContent).text = babyDiary!!.description
        // createTime is passed to formatDateTime as milliseconds, and the flags show the year with
        // an abbreviated month.
        requireView().findViewById<TextView>(R.id.tvTime).text = DateUtils.formatDateTime(context, babyDiary!!.createTime, DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    /**
     * Builds its own transaction so that the transaction overload below runs, and super.show there
     * commits it.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val transaction = manager.beginTransaction()
        show(transaction, tag)
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        // Running the pending transactions right after the commit attaches the dialog before show
        // returns, instead of on a later frame.
        val result = super.show(transaction, tag)
        fragmentManager!!.executePendingTransactions()
        return result
    }

    /**
     * Callback through which downloadPic passes on the path of the saved jpg.
     */
    private interface GenerateFielPathListener {
        fun onFilePath(path: String)
    }

    /**
     * Being inner, the adapter reads the fragment's appInfoVos directly for both the item count
     * and the binding of each row.
     */
    inner class AppInfoAdapter : BaseAdapter2(R.layout.dialog_baby_diary_share_item) {
        override fun getItemCount(): Int {
            return appInfoVos.size
        }

        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder?, position: Int) {
            val appInfoVo = appInfoVos[position]

            holder?.itemView?.findViewById<ImageView>(R.id.ivAppIcon)?.setImageDrawable(
                appInfoVo.icon
            )
            holder?.itemView?.findViewById<TextView>(R.id.tvAppName)?.text =
                appInfoVo.appName
        }
    }

    companion object {
        /**
         * Default tag used by show(fragmentManager); it can only be changed from inside the class.
         */
        var TAG: String = "BabyDiaryShareFragment"
            private set

        /**
         * Factory that sets the diary, which the view code needs before the dialog is shown.
         */
        fun newInstance(babyDiary: BabyDiary): BabyDiaryShareFragment {
            val dialog = BabyDiaryShareFragment()
            dialog.setBabyDiary(babyDiary)
            return dialog
        }
    }
}
