/*
 * Shows one diary entry's picture full-width in a touch-zoomable view that closes the screen when
 * tapped. The entry comes from the launching intent, and its image URL is signed with the entry's
 * nonce when one is present. Glide then loads the URL as a bitmap. Once the bitmap is ready, the
 * view is resized so its height follows the aspect ratio of the locally stored thumbnail, and then
 * the bitmap is set.
 */
package com.syvolin.babycam

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.syvolin.babycam.diary.BabyDiary
import com.syvolin.babycam.util.BitmapUtil
import com.syvolin.babycam.view.TouchImageView
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.util.SecureUrl

class BabyDiaryInfoImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baby_diary_info_iamge)
        findViewById<TouchImageView>(R.id.tivDiaryPic).setOnClickListener {
            finish()
        }

        // The cast throws if the "baby_diary_info" extra is missing or is not a BabyDiary, so the
        // caller must always supply it.
        val babyDiary = intent.getSerializableExtra("baby_diary_info") as BabyDiary
        var url = babyDiary.imageUrl
        // An empty nonce keeps the plain imageUrl. Otherwise the signed URL built from the image
        // URL and the nonce replaces it.
        if (!TextUtils.isEmpty(babyDiary.nonce)) {
            url = SecureUrl.buildSecureUrl(babyDiary.imageUrl, babyDiary.nonce)
        }
        // The bitmap is decoded preferring ARGB_8888, and the error drawable is shown if the load
        // fails.
        Glide.with(this).asBitmap()
            .load(GlideUrl(url))
            .apply(RequestOptions().error(com.syvolin.base.R.drawable.ic_message_pic).format(DecodeFormat.PREFER_ARGB_8888))
            .addListener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {

                    // Returning false leaves failure handling to Glide, which shows the error
                    // drawable set above.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    resource?.let {
                        val layoutParams: RelativeLayout.LayoutParams
                        // The aspect ratio comes from the saved thumbnail, not from the downloaded
                        // bitmap; index 0 is used as width and index 1 as height.
                        val dimension = BitmapUtil.getBitmapDimension(
                            babyDiary.getThumbnailLocalPath(
                                this@BabyDiaryInfoImageActivity
                            )
                        )
                        val width: Int
                        var height: Int
                        width = ScreenUtils.getScreenWidth(this@BabyDiaryInfoImageActivity)
                        height = width
                        // If either thumbnail dimension is zero or negative, the view stays
                        // square. For example, a screen width of 1080 and a 400x300 thumbnail give
                        // a height of 1080*300/400 = 810; multiplying before dividing keeps the
                        // integer result exact.
                        if (dimension[0] > 0 && dimension[1] > 0) {
                            height = ScreenUtils.getScreenWidth(this@BabyDiaryInfoImageActivity) * dimension[1] / dimension[0]
                        }
                        layoutParams =
                            RelativeLayout.LayoutParams(
                                ScreenUtils.getScreenWidth(this@BabyDiaryInfoImageActivity),
                                height
                            )
                        findViewById<TouchImageView>(R.id.tivDiaryPic).layoutParams = layoutParams
                        findViewById<TouchImageView>(R.id.tivDiaryPic).setImageBitmap(it)
                    }

                    // Returning false lets Glide also deliver the bitmap into the target view.
                    return false
                }
            })
            .into(findViewById<TouchImageView>(R.id.tivDiaryPic))
    }
}
