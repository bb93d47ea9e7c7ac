/*
 * Wraps Glide so screens can load images from a URL, file or resource into an ImageView or a
 * custom target. Most display methods build a RequestOptions with placeholder, error and crop
 * settings and pass it to displayWithOptions, which always decodes as a Bitmap. A few call Glide
 * directly without asBitmap. preloadBitmap and the target methods load without any view.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * 
 * @ClassName: ImageLoader
 * @Description: 此类用于加载网络或sd卡图片
 */
public class ImageLoader {


	/**
	 * downloadOnly hands the target the cached source File, not a decoded image.
	 */
	public static void loadIntoTarget(Context context, Object model, SimpleTarget target) {
		Glide.with(context).load(model).downloadOnly(target);
	}


	public static void display(Context context, Object imageSrc, ImageView destView) {
		RequestOptions options = new RequestOptions().dontAnimate();
		displayWithOptions(context, imageSrc, destView, options, null);
	}


	public static void displayCenterCrop(Context context, Object imageSrc, ImageView destView, int defDrawableId) {
		RequestOptions options = new RequestOptions().placeholder(defDrawableId).centerCrop().dontAnimate();
		displayWithOptions(context, imageSrc, destView, options, null);
	}

	/**
	 * 加载图片，支持自定义图片解码格式及图片存储地址
	 * @param context 上下文环境
	 * @param imageSrc 图片资源
	 * @param destView 图片所在的View控件
	 * @param defDrawableId view 默认图片
	 * @param decodeFormat 图片解码格式
	 * @param downPath 图片本地存储路径
	 * @param listener 图片加载回调
	 */
	public static void displayWithFormat(Context context, Object imageSrc, ImageView destView, int defDrawableId, DecodeFormat decodeFormat, String downPath, RequestListener listener) {
		RequestOptions options = new RequestOptions().placeholder(defDrawableId).error(defDrawableId).format(decodeFormat).centerCrop().dontAnimate();
		if (!TextUtils.isEmpty(downPath)) {
			// The path travels as a memory Option under the key "tar_path". Glide components that
			// read that key receive it, and it does not change the disk cache key.
			options.set(Option.memory("tar_path"), downPath);
		}
		displayWithOptions(context, imageSrc, destView, options, listener);
	}

	/**
	 * 加载图片，并添加图片下载回调
	 * 
	 * @param context
	 */
	public static void displayWithListener(Context context, Object imageSrc, ImageView destView, int defDrawableId, RequestListener listener) {
		// The placeholder comes from defDrawableId, but failures always show the fixed
		// ic_message_pic drawable.
		RequestOptions options = new RequestOptions().placeholder(defDrawableId).error(R.drawable.ic_message_pic).dontAnimate();
		displayWithOptions(context, imageSrc, destView, options, listener);
	}

	/**
	 * 按指定的加载配置加载图片
	 * @param context 上下文环境
	 * @param imageSrc 图片资源
	 * @param destView 图片所在的View控件
	 * @param options 图片加载配置
	 * @param listener 图片加载回调
	 */
	public static void displayWithOptions(final Context context, final Object imageSrc, final ImageView destView, RequestOptions options, final RequestListener listener) {
		// asBitmap decodes an animated GIF as a still first frame. A listener that returns true
		// from its callback stops Glide from setting the result on the view.
		Glide.with(context).asBitmap().load(imageSrc).apply(options).listener(listener).into(destView);
	}

	public static void loadThumbnailIntoTarget(final Context context, final Object imageSrc, final SimpleTarget target) {
		// Without asBitmap, Glide's default load type applies, so the target receives a Drawable.
		Glide.with(context).load(imageSrc).into(target);
	}

	public static void displaySized(final Context context, final String imageSrc, final ImageView destView, final int defDrawableId, int[] size) {
		// size must hold at least two entries, width at index 0 and height at index 1, and these
		// override the decoded size.
		RequestOptions options = new RequestOptions().override(size[0], size[1]).error(R.drawable.ic_message_pic).placeholder(defDrawableId).dontAnimate();
		displayWithOptions(context, imageSrc, destView, options, null);
	}

	public static void displayResource(final Context context, final int imageSrc, final ImageView destView) {
		Glide.with(context).asDrawable().load(imageSrc).into(destView);
	}

	public static void displayWithPlaceholder(final Context context, final Object imageSrc, final ImageView destView, final int defDrawableId) {
		RequestOptions options = new RequestOptions().placeholder(defDrawableId);
		// Neither asBitmap nor dontAnimate is set here, so an animated GIF source can play.
		Glide.with(context).load(imageSrc).apply(options).into(destView);
	}

	public static void displayWithSignature(final Context context, final Object imageSrc, final ImageView destView, final int defDrawableId, com.bumptech.glide.load.Key signature) {
		// A different signature key gives the request a new cache key, which forces a fresh load
		// of the same source.
		RequestOptions options = new RequestOptions().signature(signature).placeholder(defDrawableId).dontAnimate();
		Glide.with(context).load(imageSrc).apply(options).into(destView);
	}

	public static void displayWithCacheStrategy(final Context context, final Object imageSrc, final ImageView destView, final int defDrawableId) {
		// DiskCacheStrategy.ALL keeps both source and transformed data on disk, while
		// skipMemoryCache makes each call decode from disk again.
		RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).placeholder(defDrawableId).dontAnimate();
		displayWithOptions(context, imageSrc, destView, options, null);
	}

	/**
	 * 预下载回调
	 */
	public static void preloadBitmap(final Context context, final Object imageUrl, DecodeFormat decodeFormat, String downPath, RequestListener listener) {
		RequestOptions options = new RequestOptions().format(decodeFormat).dontAnimate();
		if (!TextUtils.isEmpty(downPath)) {
			options.set(Option.memory("tar_path"), downPath);
		}
		// preload only fills Glide's caches, so the listener is the only signal that the bitmap is
		// ready.
		Glide.with(context).asBitmap().load(imageUrl).apply(options).listener(listener).preload();
	}

	public static void displayUserAvatar(final Context context, final Object imageSrc, final ImageView destView,  RequestListener listener) {
		RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_user_def).error(R.drawable.ic_user_def).dontAnimate();
		displayWithOptions(context, imageSrc, destView, options, listener);
	}

	public static void displayCameraPicture(final Context context, final Object imageSrc, final ImageView destView) {
		RequestOptions options = new RequestOptions().placeholder(R.drawable.img_camera_pic_def).error(R.drawable.img_camera_pic_def);
		Glide.with(context).asBitmap().load(imageSrc).apply(options).into(destView);
	}
}
