/*
 * Shows one or more face pictures in a swipeable pager and lets the user copy the current one into
 * the camera's DCIM folder. onCreate reads the intent extras and chooses a single path or a
 * derived set of numbered paths. It then attaches PhotoPagerAdapter, which builds one centred
 * image view per path and loads it either through Glide or through PictureLoader for a face tag.
 * onPageSelected keeps selectedIndex and the "n/total" indicator in step with the pager. The
 * download click reads selectedIndex to pick the file that saveToAlbum copies, checks for a
 * duplicate, and then makes known to the media scanner.
 */
package com.dorvania.yicamera.activity.album

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorvania.yicamera.R
import com.dorvania.yicamera.alertsupport.PictureLoader
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.facetag.FaceImage
import com.dorvania.yicamera.facetag.FaceTag
import com.dorvania.yicamera.util.AlbumManager
import com.dorvania.yicamera.util.BitmapUtil2
import com.dorvania.yicamera.util.FileUtils
import com.dorvania.yicamera.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvolin.base.ui.SimpleBarRootActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FaceViewerActivity: SimpleBarRootActivity(),ViewPager.OnPageChangeListener{
    /**
     * Paths shown by the pager, one per page. onCreate must set this before the adapter is
     * attached, because getCount dereferences it.
     */
    private var imagePaths: Array<String?>? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: PhotoPagerAdapter? = null
    private var scaleAnimation: ScaleAnimation? = null
    /**
     * Zero-based page the user is on. The download button saves the file at this index.
     */
    private var selectedIndex = 0
    private var animateNext = false
    private var pageIndicator: TextView? = null

    private var faceTag: FaceTag? = null
    private var faceImage: FaceImage? = null
    /**
     * A value of 0 (the default when the "count" extra is missing) means single-image mode: one
     * page, no indicator and no menu item.
     */
    private var imageCount = 1
    private var title = ""

    // Derives one path per face image from the part of the given path before its last '_' (the
    // alert picture's name, "<picture>_<i>.jpg").
    private fun buildImagePaths(photoPath: String, imagesCount: Int): Array<String?> {
        val result = arrayOfNulls<String>(imagesCount)
        // A path with no '_' gives lastIndexOf of -1, and subSequence then throws. Example:
        // "/d/pic_3.jpg" with a count of 2 yields "/d/pic_0.jpg" and "/d/pic_1.jpg".
        val basePath = photoPath.subSequence(0, photoPath.lastIndexOf('_')).toString()
        for (i in 0 until imagesCount) {
            result[i] = "${basePath}_${i}.jpg"
        }
        return result
    }

    private fun saveToAlbum(path: String, index: Int) {
        val albumPath = FileUtils.getYiCameraDcimDir() + "/"
        val dir = File(albumPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val fileName = File(path).name
        val infos = fileName.split("_")
        // Only a name with exactly one '_' has its part before the '.' read as epoch milliseconds,
        // so "pic_1000.jpg" gives Date(1000). Any other name uses the current time, and a
        // non-numeric part makes toLong throw.
        val takeTime = if (infos.size == 2) Date(infos[1].substringBefore(".").toLong()) else Date(System.currentTimeMillis())
        val format = fileName.split(".")[1]
        // The album name is the time as yyyyMMddHHmmssSSS plus "_<index>.jpg". Saving the same
        // picture twice therefore gives the same name, which the check below catches.
        val albumFileName = "${albumPath}${SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(takeTime)}${"_${index}"}.jpg"
        if (AlbumManager.getInstance().isPhotoSaved(albumFileName)) {
            helper.showMessage(R.string.profile_album_saved_already)
            return
        }
        if (FileUtils.copyFile(path, albumFileName)) {
            // The broadcast asks the media scanner to index the copied file so that gallery apps
            // can list it.
            scanFile(albumFileName)
            helper.showMessage(R.string.profile_album_save_success)
        } else {
            helper.showMessage(R.string.save_failed)
        }
    }

    private fun scanFile(path: String) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(File(path))
        mediaScanIntent.setData(contentUri)
        sendBroadcast(mediaScanIntent)
    }

    private fun updatePageIndicator(position: Int) {
        if (imageCount > 0){
            setTitle(title)
            pageIndicator?.setVisibility(View.VISIBLE)
            // The position is zero-based and the text is one-based, so position 2 of 5 paths shows
            // "3/5".
            pageIndicator?.setText("${position + 1}${"/"}${imagePaths!!.size}")
        }else{
            setTitle(title)
            pageIndicator?.setVisibility(View.GONE)
        }

    }

    override fun onClick(v: View) {
        super.onClick(v)
        val location = viewPager!!.currentItem
        // Guards against a pager index beyond the path array before anything is saved.
        if (location >= imagePaths!!.size) return
        imagePaths!![location].let {
            when (v.id) {
                com.syvolin.cloud.R.id.albumDownload -> {
                    // The reported event name depends on whether the viewer was opened with a
                    // face-image count.
                    if (imageCount > 0){
                        StatisticHelper.reportEventWithContext(this, "Message_face_download_Click", HashMap())
                    }else{
                        StatisticHelper.reportEventWithContext(this, "Message_facemanage_facedownload_Click", HashMap())
                    }
                    if (faceTag != null){
                        // With a face tag, the file saved is the tag's local copy, not the pager
                        // path.
                        saveToAlbum(faceTag!!.localPath, selectedIndex)
                    } else{
                        saveToAlbum(imagePaths!![selectedIndex]!!, selectedIndex)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        needTransparent = false
        setContentView(R.layout.activity_photoface_viewer)
        setNavigationIcon(R.drawable.ic_back_player)
        setTitleTextColor(resources.getColor(R.color.white))
        setBaseLineTitleBarColor(resources.getColor(R.color.black))
        setSubTitleVisible(true)
        setSubTitleTextColor(resources.getColor(R.color.white))

        if (intent.hasExtra("key_face_tag")) faceTag = intent.getSerializableExtra("key_face_tag") as FaceTag
        if (intent.hasExtra("key_face_image")) faceImage = intent.getSerializableExtra("key_face_image") as FaceImage

        val position = intent.getIntExtra("position", 0)
        var photoPath = intent.getStringExtra("photopath")
        // Later assignments win, so the source of the path is chosen in this order: faceImage,
        // then faceTag, then the "photopath" extra.
        if (faceTag != null){
            photoPath = faceTag?.faceurl
        }
        if (faceImage != null) {
            photoPath = faceImage?.imagePath
        }

        val uid = intent.getStringExtra("uid")
        if (uid == null) {
            title = ""
        } else {
            title = DeviceManager.getInstance().getDeviceByUid(uid)?.nickName ?: ""
            // Long nicknames are cut to 13 characters plus "...". A 20-character name becomes 16
            // characters, and a 13-character name is kept as is.
            if (title.length >= 14) {
                title = title.substring(0, 13) + "..."
            }
        }
        selectedIndex = position
        imageCount = intent.getIntExtra("count",0)
        if (imageCount == 0){
            imagePaths = arrayOf(photoPath)
        }else{
            // Multi-image mode requires a non-null path that contains '_'.
            imagePaths = buildImagePaths(photoPath!!, imageCount)
            addMenu(R.id.save,R.drawable.ic_face)
        }

        pageIndicator = findViewById<View>(R.id.face_num) as TextView
        viewPager = findViewById<View>(R.id.mViewPager) as ViewPager
        pagerAdapter = PhotoPagerAdapter()
        viewPager?.setAdapter(pagerAdapter)
        // The current item is set before the listener is registered, so onPageSelected does not
        // fire for the first page. The indicator is therefore updated by hand below.
        viewPager?.setCurrentItem(position)
        viewPager?.addOnPageChangeListener(this)

        updatePageIndicator(position)

        // Scales from nothing to full size around the view's centre over 300 ms.
        scaleAnimation = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f)
        scaleAnimation!!.setDuration(300)

        findView<View>(com.syvolin.cloud.R.id.albumDownload).setOnClickListener(this)
    }

    override fun onMenuItemClick(view: View?) {
        super.onMenuItemClick(view)
        when(view?.id){
            R.id.save -> {
                // The menu item added in multi-image mode opens the face management screen.
                startActivity(Intent(this,FaceManageActivity::class.java))
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        updatePageIndicator(position)
        // Keeps selectedIndex in step with swipes so that a download saves the page that is
        // visible.
        selectedIndex = position
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    inner class PhotoPagerAdapter : PagerAdapter(){

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The object is the ImageView returned by instantiateItem, so it can be removed
            // directly.
            container.removeView(`object` as View)
        }

        override fun getCount() = imagePaths!!.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val uri: String = imagePaths!![position]!!
            var itemView = ImageView(this@FaceViewerActivity)
            // The flag is cleared as soon as it is used, so only the next page built receives the
            // scale animation.
            if (animateNext) {
                animateNext = false
                itemView.setAnimation(scaleAnimation)
                if (scaleAnimation != null) scaleAnimation?.startNow()
            }
            // Each page is a fixed 210 dp square centred in the pager.
            val params = LinearLayout.LayoutParams(ScreenUtils.dpToPx(210f), ScreenUtils.dpToPx(210f))
            params.gravity = Gravity.CENTER
            itemView.setLayoutParams(params)

            BitmapUtil2.getImageSize(uri)

            if (faceImage != null){
                Glide.with(this@FaceViewerActivity).asDrawable().load(uri).apply(RequestOptions().placeholder(R.drawable.img_camera_pic_def)).into(itemView)
            }else if (faceTag != null){
                // Face-tag pages load through PictureLoader from the tag's URL, facepwd and local
                // path, and ignore the pager path.
                PictureLoader(false).loadMessageImage(this@FaceViewerActivity,faceTag!!.faceurl,faceTag!!.facepwd,faceTag!!.localPath, itemView,null)
            }else{
                Glide.with(this@FaceViewerActivity).asDrawable().load(uri).apply(RequestOptions().placeholder(R.drawable.img_camera_pic_def)).into(itemView)
            }

            container.addView(itemView)
            return itemView
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
            // change.
            return POSITION_NONE
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // The key object and the page view are the same instance, so identity is enough here.
            return view === `object`
        }
    }

}
