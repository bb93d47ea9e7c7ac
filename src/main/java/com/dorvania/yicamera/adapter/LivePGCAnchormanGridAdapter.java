/*
 * Grid adapter that shows avatar images from a list of URL strings, loading each URL
 * center-cropped through ImageLoader with a default user drawable passed along. Inflated views are
 * reused through an AvatarHolder kept in a keyed tag, and the count and item lookups log through
 * AntsLog on every call.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.view.CircularImageView;
import com.syvolin.log.AntsLog;

import java.util.List;

public class LivePGCAnchormanGridAdapter extends BaseAdapter {
    private static final String TAG = "LivePGCAnchormanGridAdapter";
    private List<String> avatarUrls;
    private Context context;

    public LivePGCAnchormanGridAdapter(Context context, List<String> list) {
        this.context = context;
        this.avatarUrls = list;
    }

    public int getCount() {
        // A null list counts as empty, and getItem returns null for it.
        if (this.avatarUrls == null) {
            return 0;
        }
        AntsLog.d(TAG, "avatarUrls.size():" + this.avatarUrls.size());
        return this.avatarUrls.size();
    }

    public Object getItem(int position) {
        if (this.avatarUrls == null) {
            return null;
        }
        AntsLog.d(TAG, "getItem:" + this.avatarUrls.get(position) + " position: " + position);
        return this.avatarUrls.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        AvatarHolder avatarHolder;
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_anchorman_avatar_list, null);
            avatarHolder = new AvatarHolder((CircularImageView) view.findViewById(R.id.ciAudienceItem));
            // The holder is stored under a keyed tag with a resource id as the key, so the view's
            // plain tag stays free; the else branch reads it back with the same key.
            view.setTag(R.string.app_name, avatarHolder);
        } else {
            avatarHolder = (AvatarHolder) view.getTag(R.string.app_name);
        }
        ImageLoader.displayCenterCrop(this.context, this.avatarUrls.get(position), avatarHolder.avatarView, R.drawable.ic_user_def);
        return view;
    }


    /**
     * Only swaps the list reference that getCount and getView read; no change notification is sent
     * here.
     */
    public void setAvatarUrls(List<String> list) {
        this.avatarUrls = list;
    }

    private class AvatarHolder {
        protected CircularImageView avatarView;

        public AvatarHolder(CircularImageView circularImageView) {
            this.avatarView = circularImageView;
        }
    }
}
