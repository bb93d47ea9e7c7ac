/*
 * Backs a sticky-header grid of cloud image thumbnails, where each item's headerId carries both a
 * day part and a six-hour slot digit. getView fills only the image, reading a local thumbnail file
 * when present and otherwise starting a download. getHeaderView turns the same headerId into a day
 * title and a slot label, hiding the day title when the previous item has the same day part, so
 * items of one day need to sit next to each other in the list for the title to appear once.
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
import com.syvolin.base.view.StickyGridHeaderAdapter;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.bean.CloudImageInfo;

import java.io.File;
import java.util.List;

public class CloudImageIndexAdapter extends BaseAdapter implements StickyGridHeaderAdapter {

	private Context mContext;
	private List<CloudImageInfo> cloudImageInfoList;

	public CloudImageIndexAdapter(Context context, List<CloudImageInfo> list) {
		this.mContext = context;
		this.cloudImageInfoList = list;
	}

	@Override
	public int getCount() {
		return cloudImageInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return cloudImageInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CloudImageInfo mCloudImageInfo = cloudImageInfoList.get(position);
		CloudImageIndexViewHolder mFileViewHolder;
		View view;
		if (convertView == null) {
			mFileViewHolder = new CloudImageIndexViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.cl_grid_item_cloud_image, null);
			mFileViewHolder.imageView = view.findViewById(R.id.ivImage);
			view.setTag(mFileViewHolder);
		} else {
			mFileViewHolder = (CloudImageIndexViewHolder) convertView.getTag();
			view = convertView;
		}
		// Same thumbnail lookup as the list adapter: an existing local file wins, otherwise
		// loadCloudImageFromServer handles both the download and the empty-URL placeholder case.
		String thumbPath = mCloudImageInfo.getVideoThumbnailLocalPath(mContext);
		if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
			ImageLoader.loadWithPlaceholder(mContext, thumbPath, mFileViewHolder.imageView, R.drawable.ic_message_pic);
		} else {
			loadCloudImageFromServer(mCloudImageInfo, mFileViewHolder.imageView);
		}
		return view;
	}

	/**
	 * Unlike CloudImageAdapter's version, this does not set a placeholder resource before
	 * downloading; an empty URL loads an empty path so the placeholder shows, and any exception is
	 * only logged.
	 */
	private void loadCloudImageFromServer(CloudImageInfo imageInfo, ImageView imageView) {
		try {
			if (!TextUtils.isEmpty(imageInfo.imageUrl)) {
				String thumbPath = imageInfo.getVideoThumbnailLocalPath(mContext.getApplicationContext());
				new ImageDownloaderOKhttp().loadImage(mContext.getApplicationContext(), imageInfo.imageUrl, imageInfo.imagePassword, thumbPath,
						imageView, null);

			} else {
				ImageLoader.loadWithPlaceholder(mContext, "", imageView, R.drawable.ic_message_pic);
			}
		} catch (Exception e) {
			AppLogger.error("load cloud image error " + e.toString());
		}
	}


	/**
	 * The header key is the raw headerId; getHeaderView splits the same value into a day part
	 * (headerId / 10) and a slot digit (headerId % 10).
	 */
	@Override
	public long getHeaderId(int position) {
		return cloudImageInfoList.get(position).headerId;
	}

	@Override
	public View getHeaderView(int position, View headerview, ViewGroup parent) {
		View headerView;
		HeaderViewHolder mHeaderViewHolder;
		CloudImageInfo cloudVideoInfo = cloudImageInfoList.get(position);
		if (headerview == null) {
			mHeaderViewHolder = new HeaderViewHolder();
			headerView = LayoutInflater.from(mContext).inflate(R.layout.cl_grid_item_cloud_title, null);
			mHeaderViewHolder.titleView = headerView.findViewById(R.id.cloudImageTitle);
			mHeaderViewHolder.subtitleView = headerView.findViewById(R.id.cloudImageSubtitle);
			mHeaderViewHolder.subtitle2View = headerView.findViewById(R.id.cloudImageSubtitle2);
			headerView.setTag(mHeaderViewHolder);
		} else {
			headerView = headerview;
			mHeaderViewHolder = (HeaderViewHolder) headerView.getTag();
		}

		// The day title appears only at the first position or when the day part changes from the
		// previous item. Example: headerIds 201 then 203 give 20 == 20, so the second header shows
		// its slot label without a title.
		if (position > 0) {
			CloudImageInfo previousEntry = cloudImageInfoList.get(position - 1);
			if (cloudVideoInfo.headerId / 10 == previousEntry.headerId / 10) {// 同一天
				mHeaderViewHolder.titleView.setVisibility(View.GONE);
			} else {
				mHeaderViewHolder.titleView.setVisibility(View.VISIBLE);
				mHeaderViewHolder.titleView.setText(DateUtils2.formatDayMonth(cloudVideoInfo.createTime));
			}
		} else {
			mHeaderViewHolder.titleView.setVisibility(View.VISIBLE);
			mHeaderViewHolder.titleView.setText(DateUtils2.formatDayMonth(cloudVideoInfo.createTime));
		}

		// The last digit picks the six-hour slot: 0 midnight, 1 morning, 2 afternoon, 3 evening,
		// so headerId 203 gives 3 and the 18:00 -- 24:00 label. Any other digit leaves both
		// subtitles untouched, so a recycled header keeps its previous text.
		int date = (int) (cloudVideoInfo.headerId % 10);
		if (date == 0) {
			mHeaderViewHolder.subtitleView.setText(R.string.system_date_midnight);
			mHeaderViewHolder.subtitle2View.setText("00:00 -- 06:00");
		} else if (date == 1) {
			mHeaderViewHolder.subtitleView.setText(R.string.system_date_morning);
			mHeaderViewHolder.subtitle2View.setText("06:00 -- 12:00");
		} else if (date == 2) {
			mHeaderViewHolder.subtitleView.setText(R.string.system_date_afternoon);
			mHeaderViewHolder.subtitle2View.setText("12:00 -- 18:00");
		} else if (date == 3) {
			mHeaderViewHolder.subtitleView.setText(R.string.system_date_evening);
			mHeaderViewHolder.subtitle2View.setText("18:00 -- 24:00");
		}
		return headerView;
	}

	private final class CloudImageIndexViewHolder {
		public ImageView imageView;
	}

	private final class HeaderViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public TextView subtitle2View;
	}

}
