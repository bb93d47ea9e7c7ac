/*
 * Shows a device's alert messages as a list grouped into day sections with pinned headers, and
 * routes taps to cloud playback, video download or an alert video screen. On view creation the
 * fragment is injected, the device is looked up by its "uid" argument, the day keys are fetched
 * and the day at the last key index is queried; scrolling to the bottom or tapping beside a
 * header's title moves between days. The adapter reads the shared sections list directly, so every
 * change to it is followed by notifyDataSetChanged. A shared 800 ms debounce on lastClickTime
 * guards the click paths, and pendingAlert lets onResume drop an item that the alert screen
 * deleted.
 */
package com.syvolin.yiplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.glide.GlideUtils;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ImageLoader;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.cloud.beans.CloudRecordRequest;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.util.LoadCallback;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.PlayerHolder;
import com.syvolin.yiplayer.R;
import com.syvolin.yiplayer.TypedHolder;
import com.syvolin.yiplayer.VideoDownloadTask;
import com.syvolin.yiplayer.VideoItem;
import com.syvolin.yiplayer.adapter.SectionedBaseAdapter;
import com.syvolin.yiplayer.view.PinnedHeaderListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerMessageFragment extends BaseUiFragment implements PinnedHeaderListView.OnHeaderClickListener, AbsListView.OnScrollListener{

    /**
     * Day keys returned by filterCodes in loadDevice; selectedSection and header navigation index
     * into it, and getDateString strips its hyphens to build the queried day.
     */
    private List<String> dateKeys ;
    /**
     * Type filter shared by filterCodes and queryCloudVideos; onCreateView resets it to the single
     * value -1 before any query runs.
     */
    private final List<Integer> typeFilter = new ArrayList<>();

    private PinnedHeaderListView pinnedListView;
    private ListViewAdapter adapter;
    /**
     * Backing data for ListViewAdapter, one entry per day header; the adapter reads it directly,
     * so each change must be followed by adapter.notifyDataSetChanged().
     */
    private List<SectionData> sections = new ArrayList<>();
    private long startTime ;//开始时间
    private long endTime ; //结束时间
    private boolean noMoreData;//没有更多的数据标签
    /**
     * Time of the last accepted tap, shared by onMessageClick and openAlertVideo for an 800 ms
     * debounce; onResume resets it to 0 so the first tap after returning always passes.
     */
    long lastClickTime;


    /**
     * Must be set by the injection in onCreateView before loadDevice runs, since loadDevice and
     * onViewStateRestored call findDevice on it.
     */
    DeviceManager userInfo;

    UserSettings deviceInfo;


    private DeviceInfo2 device;
    /**
     * Once true, onScroll stops triggering loadMessages; scrollToSection sets it when it starts
     * the next day's load itself.
     */
    private boolean skipLoad;//跳过load
    /**
     * Item last opened through openAlertVideo; onResume removes it from the list when the
     * isDeleteAlertVideo preference is set, then clears it.
     */
    private VideoItem pendingAlert = null;

    /**
     * Number of day keys; 0 makes loadMessages show the empty view instead of querying.
     */
    private int totalCount = 0;
    /**
     * Index into dateKeys of the day being queried; loadDevice starts it at totalCount - 1, and a
     * negative value means no key remains, which also disables the last header's left arrow.
     */
    private int selectedSection = -1;
    /**
     * Item of the latest onDownloadClick call; a finished download opens the player only if it
     * matches this item, so an older download completing later does not.
     */
    private VideoItem downloadingItem = null;

    private View alertNoMessageView;



    /**
     * Wires the list to the adapter and routes header taps, row taps and scroll events back into
     * this fragment; it must run before loadDevice, which uses adapter and alertNoMessageView.
     */
    private void initViews(View view) {
        pinnedListView = view.findViewById(R.id.pinnedListView);
        adapter = new ListViewAdapter(this.getActivity());
        pinnedListView.setAdapter(adapter);
        //处理点击事件
        pinnedListView.setHeaderClickListener(this);
        pinnedListView.setOnItemClickListener(itemClickListener);
        pinnedListView.setOnScrollListener(this);
        alertNoMessageView = view.findViewById(R.id.alertNoMessageText);
    }


    /**
     * The cid is stored under "uid", the key loadDevice reads from the arguments and
     * onSaveInstanceState reuses.
     */
    public static PlayerMessageFragment newInstance(String cid) {
        Bundle args = new Bundle();
        args.putString("uid", cid);
        PlayerMessageFragment fragment = new PlayerMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 加载警报数据
     */
    private void loadMessages() {
        // With no day keys the list is reset to an empty sections list and the empty view shown,
        // without any query.
        if(totalCount == 0) {
            alertNoMessageView.setVisibility(View.VISIBLE);
            sections = new ArrayList<>();
            List<VideoItem> items = new ArrayList<>();
            adapter.notifyDataSetChanged();
            return;
        }
        // An out-of-range selectedSection yields an empty string, which marks the end of data so
        // onScroll stops asking for more.
        String dateStr = getDateString(selectedSection);
        if(TextUtils.isEmpty(dateStr)) {
            noMoreData = true;
            return;
        }
        // The day's compact date plus 235959 and 000000 gives the last and first second of that
        // day, so the query covers exactly one day.
        endTime = DateUtils2.parseCompactTime(dateStr + "235959");
        startTime = DateUtils2.parseCompactTime(dateStr + "000000");
        // The query is scoped by the user name from the helper, the device's cover URL and
        // typeFilter within that day window.
        PlayerHolder.cameraInterface.queryCloudVideos(getHelper().getString("USER_NAME"), true, device.getCoverUrl() , typeFilter, startTime, endTime, -1, -1, new TypedHolder<List<VideoItem>>() {
        });
    }


    /**
     * One pinned-header group: title is the header text and items are the rows below it.
     */
    private class SectionData{
        String title;
        List<VideoItem> items;
    }

    /* 头部点击事件
        *  @params view 头部View对象
        * @params x view的坐标
        * @params section 对应的段的位置
        * */
    @Override
    public void onHeaderClick(View view, float x, int section) {

        // The header title is treated as centred across the screen's short side, so its edges are
        // computed from the screen width rather than from the view's own position.
        View textItemView = view.findViewById(R.id.textItem);
        int screenWidth = ScreenUtils.getScreenShortSide(getActivity());

        // The tap zones are the 40 dp strips just outside the title. Example: short side 1080 px,
        // title 300 px wide, 40 dp = 120 px: left = 390, right = 690, so x between 270 and 390
        // goes to section + 1 and x between 690 and 810 to section - 1.
        int left = (screenWidth - textItemView.getWidth()) / 2;
        int right = (screenWidth + textItemView.getWidth()) / 2;

        if(x < left && x > left - ScreenUtils.dpToPxInt(40, getActivity())){
            //上一天
            if ((section >= 0 && sections != null && sections.size() > section + 1) || selectedSection >= 0) {
                scrollToSection(section + 1);
            }
        } else if(x > right && x < right + ScreenUtils.dpToPxInt(40, getActivity())){
            // Section 0 has nothing before it, so the right zone does nothing there.
            if(section <= 0) return;
            if ((sections != null && sections.size() > section)) {
                scrollToSection(section - 1);
            }
        }
    }

    /**
     * 根据下标滚动
     * @param section
     */
    private void scrollToSection(int section) {
        AntsLog.d("onHeaderClick", "setSelectionFromSection section : " + section);
        // A section equal to sections.size() is let through: it points just past the last loaded
        // header and may trigger a load below.
        if (section < 0 || section > sections.size())
            return;
        // When selectedSection + section + 1 reaches totalCount, e.g. 3 + 1 + 1 with 5 keys,
        // loadMessages runs instead of scrolling, and skipLoad keeps onScroll from starting a
        // second load.
        if (selectedSection  + section  + 1 == totalCount){
            skipLoad = true;
            loadMessages();
            return;
        }
        // Flat list position of the target header: each earlier section adds one header row plus
        // its items. Example: sections of 2 and 3 items and target section 2 give (1 + 2) + (1 +
        // 3) = 7.
        int position = 0;
        for (int i = 0; i < section; i++) {
            position++;//头部
            position += sections.get(i).items.size();
        }
        pinnedListView.setSelection(position);
        pinnedListView.invalidate();
    }

    /**
     * Returns the key at section with its hyphen-separated parts joined, so "ab-cd" becomes
     * "abcd"; a null dateKeys or an out-of-range index gives an empty string.
     */
    private String getDateString(int section) {
        StringBuffer buffer = new StringBuffer();
        if (dateKeys != null && section >= 0 && section < dateKeys.size()) {
            String dateSrt = dateKeys.get(section);

            String[] split = dateSrt.split("-");
            for (int j = 0; j < split.length; j++) {
                buffer.append(split[j]);
            }
        }
        return buffer.toString();
    }


    /**
     * 数据设置适配器
     */
    public class ListViewAdapter extends SectionedBaseAdapter {
        private Context mContext;
        private LayoutInflater inflater;
        /**
         * Every count and item is read live from the fragment's sections list, so the adapter
         * holds no copy of its own.
         */
        public ListViewAdapter(Context context) {
            this.mContext = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int section, int position) {
            // Throws on an out-of-range section or position; callers pass indices from the current
            // sections list.
            return sections.get(section).items.get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getCountForSection(int section) {
            return sections.get(section).items.size();
        }

        @Override
        public View getItemView(final int section, int position, View convertView,
                                final ViewGroup parent) {
            final ItemViewHolder holder;
            VideoItem item = (VideoItem) getItem(section, position);
            // View-holder pattern: new rows inflate the layout once and cache their views in the
            // tag, recycled rows reuse the cached holder. The nickname view is hidden at creation
            // and never shown again.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.layout_alert_message_item, null);
                holder.time = convertView
                        .findViewById(R.id.messageItemTime);
                holder.message = convertView
                        .findViewById(R.id.messageItemSmg);
                holder.nickname = convertView.findViewById(R.id.messageNickname);
                holder.nickname.setVisibility(View.GONE);
                holder.alertImage = convertView.findViewById(R.id.messageItemAlertImg);
                holder.typeImage = convertView.findViewById(R.id.messageTypeAlertImg);
                ImageView chooseImage = convertView.findViewById(R.id.messageImageChoose);
                convertView.findViewById(R.id.messageTypeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // Accessors are bound as the code uses them: getPosition() is formatted as clock time,
            // getIndex() is a string resource id, getHeight() a drawable id and getType() a View
            // visibility value.
            holder.time.setText(DateUtils2.formatClockTime(item.getPosition()));
            holder.message.setText(mContext.getString(item.getIndex()));
            holder.typeImage.setImageResource(item.getHeight());
            holder.alertImage.setVisibility(item.getType());
            // isPlaying() selects the read colours; otherwise the unread time and message colours
            // apply.
            if (!item.isPlaying()){
                holder.time.setTextColor(mContext.getResources().getColor(R.color.alert_time_unread));
                holder.message.setTextColor(mContext.getResources().getColor(R.color.alert_smg_unread));
            }else {
                holder.time.setTextColor(mContext.getResources().getColor(R.color.alert_time_read));
                holder.message.setTextColor(mContext.getResources().getColor(R.color.alert_time_read));
            }

            // These getWidth() codes are the ones with a local video and thumbnail; the click
            // listener sends all of them except 13 to onDownloadClick.
            if(item.getWidth() == 2 || item.getWidth() == 4
                    || item.getWidth() == 6 || item.getWidth() == 8
                    || item.getWidth() == 10|| item.getWidth() == 13
                    || item.getWidth() == 16|| item.getWidth() == 12
                    || item.getWidth() == 22
            ){
                String videoPath = item.getTitle(mContext);
                String path = item.getSubtitle(mContext);
                // A video file already on disk marks the item with status 3, the value the click
                // handlers treat as downloaded: offline taps are allowed and the file is opened
                // directly.
                if(!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()){
                        item.setStatus(3);
                }
                // A local thumbnail is shown directly; only without one is the image fetched
                // through loadAlertImageFromServer.
                if(!TextUtils.isEmpty(path) && new File(path).exists()){
                    GlideUtils.loadWithPlaceholder(getActivity().getApplicationContext(),path,holder.alertImage, R.drawable.ic_message_pic);
                } else{
                    loadAlertImageFromServer(item, holder.alertImage);
                }
            }

            return convertView;
        }

        /**
         * 从服务器获取警报图片
         * @param item
         * @param imageView
         */
        private void loadAlertImageFromServer(VideoItem item, ImageView imageView) {
            // getResolution() supplies the remote image path and a temporary path for ImageLoader;
            // a null pair loads nothing into the view.
            Pair<String, String> pair = item.getResolution();

            if (pair != null) {
                // Selected items first show the local thumbnail, then run updateCloudSetting and,
                // on success, load the remote image; other items load the remote image into the
                // local thumbnail path at once.
                String path = pair.first;
                String tempPath = pair.second;
                //设置缩略图
                if(item.isSelected()){
                    //设置缩略图
                    GlideUtils.loadWithPlaceholder(getActivity().getApplicationContext(),item.getSubtitle(getActivity().getApplicationContext()),imageView, R.drawable.ic_message_pic);
                    //操作下载缩略图
                    PlayerHolder.cameraInterface.updateCloudSetting(getHelper().getString("USER_NAME"), item, new LoadCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            // Only a true result reloads; the pair is read again after
                            // updateCloudSetting rather than reusing the earlier one, and a null
                            // activity means the fragment is detached, so nothing is loaded.
                            if(success){
                                Pair<String, String> stringStringPair = item.getResolution();
                                if (stringStringPair != null&&getActivity()!=null) {
                                    String path = stringStringPair.first;
                                    String tempPath = stringStringPair.second;
                                    String localPath = item.getSubtitle(getActivity().getApplicationContext());
                                    //设置缩略图
                                    ImageLoader imageLoader = new ImageLoader();
                                    imageLoader.loadImage(getActivity().getApplicationContext(), path, tempPath, localPath, imageView,null);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }else{
                    ImageLoader imageLoader = new ImageLoader();
                    imageLoader.loadImage(getActivity().getApplicationContext(), path, tempPath, item.getSubtitle(getActivity().getApplicationContext()), imageView,null);
                }
                }
        }

        /**
         * Holds a row's views so recycled rows skip findViewById.
         */
        private final class ItemViewHolder {
            public TextView time;
            public TextView message;
            public TextView nickname;
            public ImageView alertImage;
            public ImageView typeImage;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            if (convertView == null) {
                LayoutInflater inflator = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflator.inflate(
                        R.layout.layout_message_pinned_header_item, null);
            } else {
                layout = (LinearLayout) convertView;
            }
            // The left arrow is disabled only on the last section and only once selectedSection is
            // negative, so no day key remains; the right arrow is disabled on section 0, matching
            // onHeaderClick's limits.
            if(section == (sections.size() - 1) && selectedSection < 0){
                layout.findViewById(R.id.left).setEnabled(false);
            } else{
                layout.findViewById(R.id.left).setEnabled(true);
            }
            if(section == 0){
                layout.findViewById(R.id.right).setEnabled(false);
            } else{
                layout.findViewById(R.id.right).setEnabled(true);
            }
            ((TextView) layout.findViewById(R.id.textItem)).setText(sections
                    .get(section).title);
            return layout;
        }
    }

    private void onLoadCloudVideo(long timelStart) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Injection runs first because loadDevice reads userInfo; typeFilter is reset to the
        // single value -1 and the views are built before loadDevice, which queries with both.
        PlayerHolder.playerComponent.injectMessage(this);
        View view = inflater.inflate(R.layout.fragment_player_message, null);
        typeFilter.clear();
        typeFilter.add(-1);
        initViews(view);
        loadDevice();
        needTransparent = false;
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Loads another day when the last row is visible, e.g. 12 rows with last visible position
        // 11; noMoreData and skipLoad both stop it.
        if (totalItemCount > 0 && !noMoreData && !skipLoad) {
            int lastInScreen = view.getLastVisiblePosition();
            if (totalItemCount == lastInScreen + 1) {
                loadMessages();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lastClickTime = 0;
        // The alert screen opened by openAlertVideo signals a deletion through the
        // isDeleteAlertVideo preference; the item is then removed here and the flag cleared, so
        // each deletion is handled once.
        if(PreferenceManager.getInstance().getBoolean("isDeleteAlertVideo", false) && pendingAlert != null){
            //删除警告
            ArrayList<SectionData> copySections = new ArrayList<>(sections);
            Iterator<SectionData> iterator = copySections.iterator();
            while(iterator.hasNext()) {
                SectionData section = iterator.next();
                if(section.items.contains(pendingAlert)) {
                    section.items.remove(pendingAlert);
                    if(section.items.size() == 0) {
                        sections.remove(section);
                    }
                    break;
                }
            }
            // An empty list after the removal shows the no-message view.
            if (sections != null && sections.size() == 0) {
                alertNoMessageView.setVisibility(View.VISIBLE);
            }
            pendingAlert = null;


            adapter.notifyDataSetChanged();

            PreferenceManager.getInstance().putBoolean("isDeleteAlertVideo", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when device is known. onViewStateRestored reads this back under the same key.
        if (device != null) {
            outState.putString("uid", device.getName());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after onCreateView, so a saved "uid" replaces the device found by loadDevice;
        // messages already loaded are not queried again.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            String cid = savedInstanceState.getString("uid");
            device = userInfo.findDevice(cid);
        }
    }

    public void loadDevice(){
        // Requires the "uid" argument set by newInstance; getArguments() returns null for a
        // fragment created without arguments.
        String cid = getArguments().getString("uid");
        device = userInfo.findDevice(cid);
        // Only an existing device whose isExpired() is true gets its day keys; otherwise the empty
        // view is shown and nothing is queried.
        if(device != null && device.isExpired()) {
            noMoreData = false;
            List<String> urls = new ArrayList<>();
            urls.add(device.getCoverUrl());
            // Day keys come from filterCodes for the cover URL and typeFilter; the query then
            // starts at the last index, e.g. 5 keys give selectedSection 4.
            dateKeys = PlayerHolder.cameraInterface.filterCodes(urls, typeFilter);
            totalCount = this.dateKeys.size();
            selectedSection = totalCount - 1;
            loadMessages();
        } else{
            alertNoMessageView.setVisibility(View.VISIBLE);
        }
    }


    private PinnedHeaderListView.SectionedItemClickListener itemClickListener = new PinnedHeaderListView.SectionedItemClickListener() {
        @Override
        public void onSectionItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
            Activity context = getActivity();
            VideoItem item = (VideoItem) adapter.getItem(section, position);
            // Offline taps are refused unless the item's video is already downloaded (status 3).
            if(!getHelper().isNetworkAvailable() && item.getStatus()!=3){
                getHelper().showMessage(R.string.camera_not_network);
                return;
            }
            // getWidth() picks the action: these codes go to cloud playback, the next group to
            // download, and 13 opens the alert video with an empty path; any other code only
            // reaches the steps below.
            if(item.getWidth() == 1 || item.getWidth() == 3|| item.getWidth() == 5
                    || item.getWidth() == 7|| item.getWidth() == 9
                    || item.getWidth() == 15|| item.getWidth() == 14
                    || item.getWidth() == 11|| item.getWidth() == 21){
                //跳转到云视频
                onMessageClick(item);
            }else if(item.getWidth() == 2 || item.getWidth() == 4
                    || item.getWidth() == 6|| item.getWidth() == 8
                    || item.getWidth() == 10|| item.getWidth() == 16
                    || item.getWidth() == 12|| item.getWidth() == 22){
                onDownloadClick(item);
            }else if(item.getWidth() == 13){
                //跳转到报警视频
                openAlertVideo("", item);
            }
            // After every branch, including handlers that returned early, the item gets type 1, is
            // passed to handleCloudEvent and the list is redrawn.
            item.setType(1);
            PlayerHolder.cameraInterface.handleCloudEvent(item);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSectionHeaderClick(AdapterView<?> parent, View view, int section, long id, float x) {
            // Header taps reported by the list reuse the same x-based zone logic.
            onHeaderClick(view, x, section);
        }
    };

    private  void onMessageClick(final VideoItem item){
        AntsLog.d("PlayerMessageFragment"," messageClick" );
        // Checks run in order: network, known device, device isSharing(), then an 800 ms debounce;
        // e.g. taps 500 ms apart let only the first through, while taps 900 ms apart both pass.
        if(!getHelper().isNetworkAvailable()){
            getHelper().showToast(R.string.no_wifi_network);
            return;
        }
        Activity context = getActivity();
        if(device == null){
            getHelper().showToast(R.string.device_not_exist);
            return;
        }
        if(!device.isSharing()){
            AntsLog.d("PlayerMessageFragment","device is offline");
            getHelper().showMessage(R.string.camera_not_connection);
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastClickTime < 800)
            return;
        lastClickTime = System.currentTimeMillis();
        // A cloud service that is in service and bound plays the item's time through a
        // CloudRecordRequest posted on the event bus; otherwise devices with SD card support go to
        // onLoadCloudVideo and the rest get a purchase prompt.
        DeviceCloudInfo info = CloudManager.getInstance().getDeviceCloudInfo(device.getName());
        if(info != null && info.isInService() && info.hasBind()) {
            EventBus.getInstance().post(new CloudRecordRequest(device.getNickname(), device.getName(), item.getPosition(), false));
        } else if (device.supportsFeature(DeviceFeature.sdcardSupport)) {
            onLoadCloudVideo(item.getPosition());
        } else{
            getHelper().showToast(R.string.camera_alert_video_play_purchase_cloud);
        }
    }

    /*
    点击下载
     */
    private void onDownloadClick(final VideoItem item) {
        // Success marks status 3 and reports it, then opens the player only for the most recent
        // request while the activity is alive; failure marks status 4, reports it and shows a
        // toast.
        VideoDownloadTask.DownloadCallback downloadCallback = new VideoDownloadTask.DownloadCallback() {
            @Override
            public void onSuccess(VideoItem video,String videoPath) {
                video.setStatus(3);
                PlayerHolder.cameraInterface.handleCloudEvent(video);

                if (video.isSameItem(downloadingItem) && getActivity()!=null && !getActivity().isFinishing()) {
                    //如果视频下载成功，跳转到视频播放界面
                    openAlertVideo(videoPath, video);
                }
            }

            @Override
            public void onFailure(VideoItem video) {
                video.setStatus(4);
                PlayerHolder.cameraInterface.handleCloudEvent(video);
                getHelper().showToast(R.string.failure_load_video);
                onLoadCloudVideo(video.getPosition());
            }
        };

        // Set before any download starts, so the success callback can tell whether this item is
        // still the latest request.
        downloadingItem = item;

        final String path = item.getTitle(getActivity());
        // Enabled items require a network; mobile data only adds a warning toast before
        // continuing.
        if (item.isEnabled()) {
            if(!getHelper().isNetworkAvailable()){
                getHelper().showToast(R.string.no_wifi_network);
                return;
            }
            mActivity.showLoading();
            if(getHelper().isMobileNetwork()){
                getHelper().showToast(R.string.video_not_wifi);
            }
            // Selected items not already fetching (status 1) first get their download link via
            // updateCloudSetting; status 1 is set before the call so a second tap does not start
            // another fetch. A false result goes to onFailure, which dismisses loading and marks
            // status 4.
            if (item.isSelected() && item.getStatus() != 1) {
                getHelper().showToast(R.string.start_download_video);

                item.setStatus(1);
                //云报警获取下载链接
                PlayerHolder.cameraInterface.updateCloudSetting(getHelper().getString("USER_NAME"), item, new LoadCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if(success){
                            adapter.notifyDataSetChanged();
                            final String videoPath = item.getTitle(getActivity());
                            VideoDownloadTask task = new VideoDownloadTask(item, mActivity, downloadCallback);
                            // The video at item.getPath() is downloaded to the local path from
                            // getTitle().
                            task.execute(item.getPath(), videoPath);
                        } else {
                            onFailure();
                        }
                    }

                    @Override
                    public void onFailure() {
                        mActivity.dismissLoading();
                        item.setStatus(4);
                        PlayerHolder.cameraInterface.handleCloudEvent(item);

                        getHelper().showToast(R.string.failure_load_video);

                    }
                });

            } else {
                // Other enabled items download at once, marked with status 2.
                item.setStatus(2);
                getHelper().showToast(R.string.start_download_video);
                final String videoPath = item.getTitle(getActivity());
                VideoDownloadTask task = new VideoDownloadTask(item, mActivity, downloadCallback);
                task.execute(item.getPath(), videoPath);
            }
        } else {
            // For disabled items, status 2 only reports that loading is in progress; status 3
            // opens the local file, or, if the file is gone, resets the status to 0, reports it
            // and runs this method again.
            if(item.getStatus() == 2) {
                getHelper().showToast(R.string.loading_video);
            }else if(item.getStatus() == 3) {
                //跳转到播放页面
                if(new File(path).exists()){
                    openAlertVideo(path, item);
                }else {
                    item.setStatus(0);
                    PlayerHolder.cameraInterface.handleCloudEvent(item);
                    onDownloadClick(item);
                }

            }
        }
    }

    private void openAlertVideo(String path, VideoItem item) {
        // Shares the 800 ms debounce with onMessageClick.
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastClickTime < 800)
            return;
        lastClickTime = System.currentTimeMillis();
        // Remembered so onResume can drop it from the list if the alert screen reports a deletion.
        pendingAlert = item;
        // The route receives the local path (empty for type 13), the device nickname, a fromPlayer
        // flag and the item as a Parcelable, with request code 1002; the cast requires VideoItem
        // to implement Parcelable.
        ARouter.getInstance().
                build("/message/alert/video").
                withString("path", path).
                withString("nickname",device.getNickName()).
                withBoolean("fromPlayer",true).
                withParcelable("alertInfo",(Parcelable) item).
                navigation(getActivity(), 1002);
    }

}
