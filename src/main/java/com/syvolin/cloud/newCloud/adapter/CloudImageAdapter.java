/*
 * Feeds an AdapterView with one row per CloudImageInfo, showing an event-type label, a capture
 * time and an optional thumbnail. getView reuses rows through a view holder kept in the row's tag,
 * then fills every field on each bind so recycled rows do not show stale data. Thumbnails come
 * from a local file when one exists at the item's thumbnail path; otherwise
 * loadCloudImageFromServer starts a download with the item's URL and password. hideImage switches
 * the thumbnail column off for all rows and redraws.
 */
package com.syvolin.cloud.newCloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.base.glide.ImageLoader;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ImageDownloaderOKhttp;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.bean.CloudImageInfo;

import java.io.File;
import java.util.List;

public class CloudImageAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<CloudImageInfo> imageInfoList;
	// Lists without thumbnails (the SD-card alert list) hide the image column.
	private boolean imageHidden;

	/**
	 * Keeps the caller's list by reference, so changes the caller makes to it appear after
	 * notifyDataSetChanged; the inflater is created once here and reused in getView.
	 */
	public CloudImageAdapter(Context context, List<CloudImageInfo> imageInfoList) {
		this.context = context;
		this.imageInfoList = imageInfoList;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Only stores the flag and asks for a redraw; the hiding itself happens per row in getView,
	 * which reads imageHidden on every bind.
	 */
	public void hideImage(boolean hide) {
		imageHidden = hide;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imageInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return imageInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CloudImageInfo imageInfo = imageInfoList.get(position);
		CloudImageViewHolder holder;
		View view;
		// A null convertView means a new row: inflate it using the parent for layout params but
		// without attaching, and cache the three child views in the tag so later binds skip
		// findViewById.
		if (convertView == null) {
			holder = new CloudImageViewHolder();
			view = inflater.inflate(R.layout.cl_item_cloud_image, parent, false);
			holder.typeText = view.findViewById(R.id.itemTypeInfo);
			holder.timeText = view.findViewById(R.id.itemCloudImageTime);
			holder.thumbnailView = view.findViewById(R.id.itemCloudImageSrc);
			view.setTag(holder);
		} else {
			holder = (CloudImageViewHolder) convertView.getTag();
			view = convertView;
		}

		// The event type picks the label, and CATEGORY_FACE and CATEGORY_FACE_RECOGNITION share the
		// face string. Any other value clears the label, so a recycled row does not keep its
		// previous text.
		int type = imageInfo.type;
		if (type == CloudImageInfo.CATEGORY_HUMAN) {
			holder.typeText.setText(R.string.alert_detected_human);
		} else if (type == CloudImageInfo.CATEGORY_MOVE) {// 移动侦测
			holder.typeText.setText(R.string.alert_detected_motion);
		} else if (type == CloudImageInfo.CATEGORY_MOVE_TRACE) {
			holder.typeText.setText(R.string.alert_detected_trackMotion);
		} else if (type == CloudImageInfo.CATEGORY_BABY_CRYING) {
			holder.typeText.setText(R.string.checked_baby_crying);
		} else if (type == CloudImageInfo.CATEGORY_ABNORMAL_SOUND) {
			holder.typeText.setText(R.string.alert_detetcted_sound);
		} else if (type == CloudImageInfo.CATEGORY_FACE) {
			holder.typeText.setText(R.string.alert_detected_face);
		} else if (type == CloudImageInfo.CATEGORY_PIR) {
			holder.typeText.setText(R.string.alert_detected_pir);
		} else if (type == CloudImageInfo.CATEGORY_FACE_RECOGNITION) {// 检测到脸
			holder.typeText.setText(R.string.alert_detected_face);
		} else if (type == CloudImageInfo.CATEGORY_DOORBELL) {// 门铃
			holder.typeText.setText(R.string.alert_detected_doorbell);
		} else if (type == 108) {// gsensor
			holder.typeText.setText(R.string.alert_detected_gsensor);
		} else {
			holder.typeText.setText("");
		}
		// Set on every bind, not only at inflate, because a recycled row may have been bound
		// before hideImage changed the flag.
		holder.thumbnailView.setVisibility(imageHidden ? View.GONE : View.VISIBLE);
		String thumbPath = imageInfo.getVideoThumbnailLocalPath(context);
		if (imageHidden) {
			// A hidden column needs no thumbnail, so nothing is loaded or fetched.
		} else if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
			ImageLoader.loadWithPlaceholder(context, thumbPath, holder.thumbnailView, R.drawable.ic_message_pic);
		} else {
			loadCloudImageFromServer(imageInfo, holder.thumbnailView);
		}
		holder.timeText.setText(DateUtils2.formatClockTimeWithSeconds(imageInfo.createTime));
		return view;
	}

	/**
	 * Used when no local thumbnail file exists. With an empty imageUrl it loads an empty path so
	 * the placeholder shows instead of a recycled row's old picture; the path that getView checks
	 * is passed to the download, and any exception is logged rather than thrown, so one bad item
	 * does not break the list.
	 */
	private void loadCloudImageFromServer(CloudImageInfo imageInfo, ImageView imageView) {
		try {
			if (!TextUtils.isEmpty(imageInfo.imageUrl)) {
				ImageLoader.setPlaceholderRes(R.drawable.ic_message_pic);
				String thumbPath = imageInfo.getVideoThumbnailLocalPath(context.getApplicationContext());
				new ImageDownloaderOKhttp().loadImage(context.getApplicationContext(), imageInfo.imageUrl, imageInfo.imagePassword, thumbPath,
						imageView, null);

			} else {
				ImageLoader.loadWithPlaceholder(context, "", imageView, R.drawable.ic_message_pic);
			}
		} catch (Exception e) {
			AppLogger.error("load cloud image error " + e.toString());
		}
	}

	private final class CloudImageViewHolder {
		public ImageView thumbnailView;
		public TextView timeText;
		public TextView typeText;
	}

}
