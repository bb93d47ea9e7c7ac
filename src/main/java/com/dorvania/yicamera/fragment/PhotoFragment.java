/*
 * Shows the local album's photos in a grid with sticky headers, supports a choice mode for
 * multi-select, deleting and sharing, and opens a viewer when a photo is tapped outside that mode.
 * refreshPhotoList replaces the list from AlbumManager on resume, unless choice mode is on. Once
 * the grid can scroll, onScroll posts message 1001 to append a zero-size placeholder record whose
 * header shows the photo count. During a delete, once everything fits on screen, message 1002
 * removes that placeholder. The fragment's size > 0 checks keep the placeholder out of the grid
 * cells, deletion, sharing and selectedCount. The host must be an AlbumActivity, which is cast to
 * and receives edit-visibility and selection-count updates.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.album.PhotoViewerActivity;
import com.dorvania.yicamera.bean.FileRecord;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.FileUriUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.TimeUtils;
import com.syvolin.base.StickyHeaderAdapter;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.view.StickyGridHeadersGridView;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoFragment extends BaseUiFragment implements AbsListView.OnScrollListener {

    private StickyGridHeadersGridView gridView;
    private View emptyView;
    private PhotoAdapter adapter;
    private List<FileRecord> photoList;
    /**
     * While true, taps toggle selection and onResume skips reloading, so the current selection is
     * not replaced.
     */
    private boolean isChoiceMode;
    /**
     * True once the trailing zero-size placeholder has been queued or added; also drives
     * setShowItemCount on the grid.
     */
    private boolean hasPlaceholder;
    /**
     * Set by deleteSelectedPhotos so onScroll may drop the placeholder once the grid no longer
     * scrolls; cleared on refresh or removal.
     */
    private boolean isDeleting;
    /**
     * Number of checked real photos, kept in step by item taps, selectAll, deletion and
     * resetSelectedCount.
     */
    private int selectedCount;

    /**
     * Changes to photoList that onScroll requests are applied here on a later message, and every
     * message ends with notifyDataSetChanged.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1001:
                    // Append a placeholder entry (size 0) that carries the photo count header
                    FileRecord info = new FileRecord();
                    info.size = 0;
                    photoList.add(info);
                    gridView.setShowItemCount(hasPlaceholder);
                    break;
                case 1002:
                    // Only the last entry is examined; if it is a real photo (size > 0), the flags
                    // stay as they are and only the header-count setting is re-applied.
                    FileRecord item = photoList.get(photoList.size() - 1);
                    if (item.size == 0l) {
                        photoList.remove(item);
                        isDeleting = false;
                        hasPlaceholder = false;
                    }
                    gridView.setShowItemCount(hasPlaceholder);
                    break;
                default:
                    break;
            }
            adapter.notifyDataSetChanged();
        }
    };

    public void resetSelectedCount() {
        selectedCount = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved
    }

    /**
     * Walks the list backwards so removing index i does not shift the entries still to be visited.
     */
    public void deleteSelectedPhotos() {
        isDeleting = true;
        StringBuffer sb = new StringBuffer();
        for (int i = photoList.size() - 1; i >= 0; i--) {
            FileRecord info = photoList.get(i);
            if (info.checked) {
                // A checked placeholder (size 0) is removed from the list without touching any
                // file or selectedCount.
                if (info.size > 0) {
                    selectedCount--;
                    new File(info.path).delete();
                    // Collects the deleted records' type values comma-separated; for types "a" and
                    // "b" the string becomes "a," then "a,b" after the trailing comma is removed
                    // below.
                    sb.append(info.type);
                    sb.append(",");
                    AntsLog.d("PhotoFragment", "deletePhoto pos : " + i + ", info.filePath :" + info.path);
                }
                photoList.remove(i);
            }
        }
        // AlbumManager is only notified when at least one real photo was deleted.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            AlbumManager.getInstance().deletePhotos(sb.toString());
        }
        ((AlbumActivity) getActivity()).setEditVisible(!photoList.isEmpty());
        // An emptied list shows the empty view and turns off the count header, since no
        // placeholder remains.
        if (photoList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            hasPlaceholder = false;
            gridView.setShowItemCount(hasPlaceholder);
        }
        adapter.notifyDataSetChanged();
    }

    public ArrayList<Uri> getSelectedShareUris() {
        ArrayList<Uri> result = new ArrayList<Uri>();
        for (FileRecord info : photoList) {
            // The placeholder has no file, so only checked records with size > 0 are turned into
            // URIs.
            if (info.checked && info.size > 0) {
                result.add(FileUriUtil.getFileUri(getActivity(), new File(info.path)));
                AntsLog.d("PhotoFragment", "getShareUris info.filePath :" + info.path);
            }
        }
        return result;
    }

    public void refreshPhotoList() {
        hasPlaceholder = false;
        isDeleting = false;
        // The list is replaced wholesale, which drops any placeholder; hence hasPlaceholder and
        // isDeleting are reset just before.
        photoList = AlbumManager.getInstance().loadPhotoList();
        if (photoList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            // The adapter is created on the first refresh; it reads photoList through the fragment
            // field, so later refreshes only notify it.
            adapter = new PhotoAdapter(getActivity());
            gridView.setAdapter(adapter);
        }
        gridView.setShowItemCount(hasPlaceholder);
        ((AlbumActivity) getActivity()).setEditVisible(!photoList.isEmpty());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the grid and empty view are kept for the refresh and delete
        // paths.
        View root = inflater.inflate(R.layout.fragment_photo, null);
        gridView = root.findViewById(R.id.photoGridView);
        emptyView = root.findViewById(R.id.photoEmptyLayout);
        gridView.setOnScrollListener(this);
        gridView.setOnItemClickListener(new ItemClickListener());
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-syncs the host's edit control whenever this fragment is shown again.
        if (!hidden) {
            ((AlbumActivity) getActivity()).setEditVisible(!photoList.isEmpty());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AntsLog.d("PhotoFragment", "PhotoFragment onResume");
        if (!isChoiceMode) {
            refreshPhotoList();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // visibleItemCount < totalItemCount means the grid scrolls; the placeholder is queued
        // once, guarded by hasPlaceholder.
        if (visibleItemCount < totalItemCount) {
            if (!hasPlaceholder) {
                hasPlaceholder = true;
                messageHandler.sendEmptyMessage(1001);
            }
        } else {
            // The placeholder is only removed during a delete, and only when every item fits on
            // screen.
            if (isDeleting) {
                if (hasPlaceholder) {
                    messageHandler.sendEmptyMessage(1002);
                }
            }
        }
    }

    /**
     * Also marks the placeholder, which is excluded from the count: 5 entries including the
     * placeholder give selectedCount 4.
     */
    public void selectAll(boolean isAll) {
        for (FileRecord info : photoList) {
            info.checked = isAll;
        }
        if (isAll) {
            selectedCount = photoList.size();
            if (hasPlaceholder) {
                selectedCount--;
            }
        } else {
            selectedCount = 0;
        }
        adapter.notifyDataSetChanged();
        AntsLog.d("PhotoFragment", "photoAllChoose size :" + selectedCount);
    }

    public void setChoiceMode(boolean choiceMode) {
        this.isChoiceMode = choiceMode;
        if (!choiceMode) {
            for (FileRecord info : photoList) {
                info.checked = false;
            }
            adapter.notifyDataSetChanged();
            ((AlbumActivity) getActivity()).setEditVisible(!photoList.isEmpty());
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Negative positions are ignored, since they have no entry in photoList.
            if (position < 0) {
                return;
            }
            FileRecord model = photoList.get(position);
            if (isChoiceMode) {
                model.checked = !model.checked;
                if (model.checked) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                // The placeholder's checked state mirrors whether every real photo is selected:
                // with 5 entries, size is 4 and it is checked once selectedCount reaches 4.
                if (hasPlaceholder) {
                    int size = photoList.size() - 1;
                    FileRecord item = photoList.get(size);
                    if (selectedCount == size) {
                        item.checked = true;
                    } else {
                        item.checked = false;
                    }
                }
                // Select-all is judged against AlbumManager's photoCount rather than the list
                // size, so the placeholder never affects it.
                boolean isSelectedAll = selectedCount == AlbumManager.getInstance().photoCount;
                ((AlbumActivity) getActivity()).updateSelectionCount(selectedCount, isSelectedAll);
                adapter.notifyDataSetChanged();
            } else {
                Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
                intent.putExtra("position", position);
                // The viewer gets the grid position together with whether the placeholder is
                // present.
                intent.putExtra("isShowItemCount", hasPlaceholder);
                startActivity(intent);
            }
        }
    }

    /**
     * Reads the fragment's photoList directly, so replacing that list only needs
     * notifyDataSetChanged.
     */
    private final class PhotoAdapter extends BaseAdapter implements StickyHeaderAdapter {
        private Context context;

        public PhotoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public Object getItem(int position) {
            return photoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileRecord info = photoList.get(position);
            PhotoViewHolder holder;
            if (convertView == null) {
                holder = new PhotoViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_photo, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.selectMark = convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }
            // Real photos show their selection mark and thumbnail; the placeholder's cell is set
            // to GONE.
            if (info.size > 0) {
                if (info.checked) {
                    holder.selectMark.setVisibility(View.VISIBLE);
                } else {
                    holder.selectMark.setVisibility(View.GONE);
                }
                convertView.setVisibility(View.VISIBLE);
                String url = info.url;
                // Uses the local path when the record has no url.
                if (TextUtils.isEmpty(url)) {
                    url = info.path;
                }
                ImageLoader.displayCenterCrop(getActivity(), url, holder.thumbnail, R.drawable.img_camera_pic_def);
            } else {
                convertView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the record's size, so the placeholder's 0 differs from every real
            // record, all of which have size > 0.
            FileRecord info = photoList.get(position);
            return info.size;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            FileRecord info = photoList.get(position);
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.album_title, parent, false);
                holder.title = (TextView) convertView.findViewById(com.dorvania.yicamera.yilife.R.id.albumTitle);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            String title;
            if (info.size > 0) {
                title = TimeUtils.formatRelativeDateTime(getString(R.string.album_today), getString(R.string.album_yesterday), info.name);
                // When no relative label is produced, part of the name is used instead: characters
                // 5 to 9 outside Europe and characters 0 to 4 in Europe; the name must be at least
                // 10 characters long.
                if (TextUtils.isEmpty(title)) {
                    if (!RegionFlags.isEurope) {
                        title = info.name.substring(5, 10);
                    } else {
                        title = info.name.substring(0, 5);
                    }
                }
                holder.title.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // The count leaves out the placeholder itself: 7 entries give a count of 6.
                title = String.format(getString(R.string.album_photo_count), photoList.size() - 1);
                holder.title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
            holder.title.setText(title);
            return convertView;
        }

    }

    /**
     * Cached views for a grid cell, stored in the cell's tag.
     */
    private final class PhotoViewHolder {
        public ImageView thumbnail;
        public View selectMark;
    }

    /**
     * Cached title view for a header, stored in the header's tag.
     */
    private final class HeaderViewHolder {
        public TextView title;
    }


}
