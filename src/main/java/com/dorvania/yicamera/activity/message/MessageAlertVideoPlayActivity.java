/*
 * Drives the playback screen for one Alert. initData reads the alert, the local video path and the
 * push flag from the launching Intent. It then builds one zoomable picture view per picture pair,
 * plus a row of paging dots, and fills the face row in one of two ways: from a fixed face count,
 * or from face tags downloaded and parsed off the main thread. The base activity calls the
 * overridden hooks for delete, download, share and orientation changes, and download and share map
 * a page position onto the video or a picture index. In portrait, E911 controls are set up for
 * unread alerts in the US region, and face tag edits come back through onActivityResult and the
 * registered FaceTagCallback, both of which rebuild the face row.
 */
package com.dorvania.yicamera.activity.message;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.FaceViewerActivity;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.alert.AlertRepository2;
import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.facetag.FaceImage;
import com.dorvania.yicamera.facetag.FaceTag;
import com.dorvania.yicamera.facetag.FaceTagAlertManager;
import com.dorvania.yicamera.facetag.FaceTagAlertPackage;
import com.dorvania.yicamera.facetag.FaceTagCallback;
import com.dorvania.yicamera.facetag.FaceTagManager;
import com.dorvania.yicamera.facetag.FaceTagPayload;
import com.dorvania.yicamera.facetag.view.FaceTagActivity;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUriUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.SlideLockView;
import com.syvolin.babycam.view.TouchImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.SingleSubscribeProxy;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.ui.SimpleDialogFragment;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.CircularImageView;
import com.syvolin.cloud.e911.E911Manager;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.bean.E911Info;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered under this ARouter path. initData reads the alert from the "alertInfo" parcelable
 * extra, the video path from "path" and the push flag from "from_push".
 */
@Route(path = "/message/alert/video")
public class MessageAlertVideoPlayActivity extends BaseAlertVideoPlayActivity<Alert> {
    /**
     * Face images of this alert once they are known. When the list is non-empty, refreshFaceViews
     * builds the row from it instead of downloading the face package again. It is filled from the
     * package result on the first refresh that downloads it.
     */
    public List<FaceImage> faceImages;


    /**
     * Loads the face crop for index pos into the matching touch image view. The path is the single
     * picture path cut before the first match of ".png" (split treats it as a regular expression)
     * plus "_pos.jpg". For example, "/a/b/alert.png" and pos 1 give "/a/b/alert_1.jpg". The face
     * click handler in initData builds the same path.
     */
    private void loadFaceThumbnail(int pos) {
        String picPath = alertItem.getPicPathSingle(getApplicationContext());
        String filePath = picPath.split(".png")[0];
        Log.i("VideoPlayActivity", "loadFaceImageByIndex: " + filePath);
        // Glide shows the default camera picture until the file loads and rounds the corners by
        // 22dp.
        Glide.with(this)
                .asBitmap()
                .load(filePath + "_" + pos + ".jpg")
                .apply(new RequestOptions().placeholder(R.drawable.img_camera_pic_def)
                        .transform(new RoundedCorners(ScreenUtils.dpToPx(22.0F)))
                )
                .into(touchImageViews.get(pos));
    }

    /**
     * Copies a picture into the DCIM folder, named from the alert's compact timestamp and the
     * picture index. Saving the same picture twice therefore hits the isPhotoSaved check and only
     * shows a message.
     */
    private void saveToAlbum(String imgFromPath, int picPos) {
        String toStr = FileUtils.getDcimPath() + "/";
        File folder = new File(toStr);
        // Creates the folder, including parents, so copyFile has a target directory.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        toStr += DateTimeUtil.formatCompactTimestamp(alertItem.getTime()) + "_" + picPos + ".jpg";

        if (AlbumManager.getInstance().isPhotoSaved(toStr)) {
            getHelper().showMessage(R.string.profile_album_save_picture);
        } else {
            boolean bSaveOk = FileUtils.copyFile(imgFromPath, toStr);
            if (bSaveOk) {
                //通知系统图库更新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(toStr));
                intent.setData(uri);
                sendBroadcast(intent);
                getHelper().showMessage(R.string.profile_album_save_video);
            } else {
                getHelper().showMessage(R.string.save_failed);
            }
        }
    }

    /**
     * Saves picture index position only when its local cached file exists. A picture that was
     * never downloaded reports a save failure and is not fetched.
     */
    private void saveAlertImage(int position) {
        String fromStr = alertItem.getPicPath(getApplicationContext(), position);
        if (new File(fromStr).exists()) {
            saveToAlbum(fromStr, position);
        } else {
            getHelper().showMessage(R.string.save_failed);
        }
    }

    /**
     * Sends the picture through a plain ACTION_SEND intent, using a Uri built by FileUriUtil
     * rather than a raw file path.
     */
    private void shareImage(String path) {
        Uri imageUri = FileUriUtil.getFileUri(this, new File(path));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        startActivity(shareIntent);
    }

    /**
     * Picks one of three E911 states, each of which shows only one of the three controls: the
     * register tip when a prompt is due, the slide lock when E911 is in use, and otherwise the
     * plain tip. Called only from setupViewInPortraitLayout, for unread alerts in the US region.
     */
    private void setupE911Buttons() {
        if (E911Manager.instance.shouldShowE911Prompt()) {
            slideLock.setVisibility(View.GONE);
            e911Tip.setVisibility(View.GONE);
            e911RegisterTip.setVisibility(View.VISIBLE);
        } else if (E911Manager.instance.getE911InUse()) {
            slideLock.setVisibility(View.VISIBLE);
            e911Tip.setVisibility(View.GONE);
            e911RegisterTip.setVisibility(View.GONE);
        } else {
            slideLock.setVisibility(View.GONE);
            e911RegisterTip.setVisibility(View.GONE);
            e911Tip.setVisibility(View.VISIBLE);
        }
        // Both tips call onE911Clicked without a device uid or callback. The slide lock below
        // passes the alert's device and reacts to the outcome.
        e911Tip.setOnClickListener((View v) -> {
            E911Manager.instance.onE911Clicked(MessageAlertVideoPlayActivity.this, null, null, 1);
        });
        e911RegisterTip.setOnClickListener((View v) -> {
            E911Manager.instance.onE911Clicked(MessageAlertVideoPlayActivity.this, null, null, 1);
        });

        // Unlocking the slider is the only path here that sends the alert's device uid with a
        // result callback.
        slideLock.setmLockListener(new SlideLockView.LockListener() {
            @Override
            public void onUnlock() {
                E911Manager.instance.onE911Clicked(MessageAlertVideoPlayActivity.this, alertItem.getDeviceUid(), new E911Manager.AlertCallback() {
                    @Override
                    public void onFailure() {
                        // On failure the success tip is hidden and a non-cancelable dialog with
                        // two buttons is shown. dismissLoading then closes the loading indicator.
                        e911SuccessTip.setVisibility(View.GONE);
                        final SimpleDialogFragment dialog = SimpleDialogFragment.newInstance();
                        dialog.setMessage(getString(R.string.e911_send_fail));
                        dialog.setTitleGravity(0);
                        dialog.setRightText(getString(R.string.ok));
                        dialog.setLeftText(getString(R.string.cancel));
                        dialog.setCancelableFlag(false);
                        dialog.show(getSupportFragmentManager());
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess() {
                        // On success the success tip is made visible and a cancelable
                        // single-button dialog confirms the send.
                        e911SuccessTip.setVisibility(View.VISIBLE);
                        //show succeed dia
                        final SimpleDialogFragment dialog = SimpleDialogFragment.newInstance();
                        dialog.setMessage(getString(R.string.e911_send_success));
                        dialog.setTitleGravity(0);
                        dialog.setRightText(getString(R.string.ok));
                        dialog.markSingleButton();
                        dialog.setCancelableFlag(true);
                        dialog.show(getSupportFragmentManager());
                        dismissLoading();
                    }
                }, 1);
            }
        });
    }

    /**
     * Only payload updates do anything here. They rebuild the face row on the UI thread, because
     * refreshFaceViews changes views. Tag and image callbacks are ignored. The listener is
     * registered in initData for archived alerts and removed in onDestroy.
     */
    private FaceTagCallback faceTagListener = new FaceTagCallback() {
        @Override
        public void onFaceTags(List<FaceTag> faceTags) {
        }

        @Override
        public void onFaceTagPayloads(List<FaceTagPayload> faceTagPayloads) {
            MessageAlertVideoPlayActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshFaceViews();
                }
            });
        }

        @Override
        public void onFaceImages(List<FaceImage> images) {
        }
    };

    /**
     * Appends one column for faceImage to faceListLayout: a circular picture above a single-line
     * name. The column width is a fifth of the screen width minus two 15dp margins, so five
     * columns fill a row. For example, a 1080px screen with 45px margins gives (1080 - 90) / 5 =
     * 198px.
     */
    private void addFaceView(FaceImage faceImage) {
        int faceW = (ScreenUtils.screenWidth - getResources().getDimensionPixelSize(R.dimen.layout_margin_15dp) * 2) / 5;

        final LinearLayout faceVerLinearLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(faceW, LinearLayout.LayoutParams.MATCH_PARENT);
        faceVerLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        faceVerLinearLayout.setOrientation(LinearLayout.VERTICAL);
        faceVerLinearLayout.setLayoutParams(linearLayoutParams);
        // Tapping opens FaceTagActivity for the face stored in this column's tag, unless
        // deviceInfo is null or does not support face recognition. The result returns to
        // onActivityResult under request code 10003.
        faceVerLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deviceInfo == null || !deviceInfo.isFaceRecognitionSupported()) {
                    return;
                }
                FaceImage image = (FaceImage) faceVerLinearLayout.getTag();
                Intent it = new Intent(MessageAlertVideoPlayActivity.this, FaceTagActivity.class);
                it.putExtra("key_face_image", image);
                it.putExtra("key_alert_id", alertItem.getAlertId());
                it.putExtra("uid", alertItem.getDeviceUid());
                startActivityForResult(it, 10003);
            }
        });

        FaceTagManager manger = FaceTagManager.getInstance();
        // each item: face image plus name
        ImageView faceImageView = new CircularImageView(getApplicationContext());
        // The picture is 58dp square but is capped at the column width.
        int faceImageW = getResources().getDimensionPixelSize(R.dimen.layout_margin_58dp);
        if (faceW < faceImageW) {
            faceImageW = faceW;
        }

        LinearLayout.LayoutParams faceImageViewParams = new LinearLayout.LayoutParams(faceImageW, faceImageW);
        faceImageView.setLayoutParams(faceImageViewParams);
        ImageLoader.displayWithOptions(this, faceImage.imagePath, faceImageView, new RequestOptions().placeholder(R.drawable.img_camera_pic_def), null);

        TextView faceNameView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams faceNameViewParams = new LinearLayout.LayoutParams(faceW, LinearLayout.LayoutParams.WRAP_CONTENT);
        faceNameView.setLayoutParams(faceNameViewParams);
        // A known tag shows its name in white and copies its faceid onto the FaceImage, so the
        // object carries the id when it is passed to FaceTagActivity. An unknown face shows the
        // face_edit_name string in the title bar color.
        FaceTag faceTag = manger.getFaceTagByImage(faceImage);
        if (faceTag != null) {
            faceNameView.setText(faceTag.getFacename());
            faceNameView.setTextColor(getResources().getColor(R.color.white));
            faceImage.faceid = faceTag.faceid;
        } else {
            faceNameView.setText(R.string.face_edit_name);
            faceNameView.setTextColor(getResources().getColor(R.color.titleBar_color));
        }
        faceNameView.setSingleLine();
        faceNameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        faceNameView.setGravity(Gravity.CENTER);
        faceNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);

        faceVerLinearLayout.addView(faceImageView);
        faceVerLinearLayout.addView(faceNameView);
        // The tag must be set before any click, because the click listener reads the FaceImage
        // back from it.
        faceVerLinearLayout.setTag(faceImage);
        faceListLayout.addView(faceVerLinearLayout);
    }


    /**
     * Shows picture position from the local cache when that file exists. Otherwise it fetches the
     * picture from the alert's pair through PictureLoader, using the same local path and view. The
     * body locks the activity, the same monitor that the synchronized refreshFaceViews uses.
     */
    private void loadThumbnail(final int position) {
        synchronized (this) {
            //先尝试直接从缓存读取图片
            String imgPath = alertItem.getPicPath(getApplicationContext(), position);
            if (new File(imgPath).exists()) {
                ImageLoader.displayCenterCrop(getApplicationContext(), imgPath, touchImageViews.get(position),
                        R.drawable.img_camera_pic_def);
            } else {
                //加载图片
                Pair<String, String> picPair = imageList.get(position);
                if (picPair != null) {
                    String looksV = picPair.first;
                    String panV = picPair.second;
                    // For an expired alert the old pair values are not loaded. The view first
                    // requests the local path that was just found absent, with the default picture
                    // as placeholder, and the alert is then refreshed before loading.
                    if (alertItem.isExpired()) {
                        //先从缓存load下来
                        ImageLoader.displayCenterCrop(getApplicationContext(), imgPath, touchImageViews.get(position),
                                R.drawable.img_camera_pic_def);
                        // The refreshed alert's pairs replace imageList, so later calls read them,
                        // and the new pair at the same position is loaded into the same view.
                        // AutoDispose ties the subscription to the activity scope.
                        AlertRepository2.Companion.updateAlert(alertItem)
                                .as(AutoDispose.autoDisposable(getScopeProvider()))
                                .subscribe(new Consumer<Alert>() {
                                    @Override
                                    public void accept(Alert alert) throws Exception {
                                        imageList = alert.getPicPairs();
                                        if (imageList != null && imageList.size() > 0) {
                                            //加载图片
                                            Pair<String, String> picPair = imageList.get(position);
                                            if (picPair != null) {
                                                String looksV = picPair.first;
                                                String panV = picPair.second;
                                                new PictureLoader(alertItem.getAlertId()).loadMessageImage(getApplicationContext(), looksV, panV, imgPath, touchImageViews.get(position), null);
                                            }
                                        }
                                    }
                                });
                    } else {
                        // A pair from an alert that is not expired goes straight to PictureLoader,
                        // together with the cache path and the target view.
                        new PictureLoader(alertItem.getAlertId()).loadMessageImage(getApplicationContext(), looksV, panV, imgPath, touchImageViews.get(position), null);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the face row from scratch, removing old columns first so that a repeat call does
     * not duplicate them. A cached faceImages list is used directly. Otherwise the face package
     * for this alert is downloaded and parsed on an io thread, and the row is built on the main
     * thread from the result.
     */
    private synchronized void refreshFaceViews() {
        faceListLayout.removeAllViews();
        final String imagePath = alertItem.getPicPathSingle(MessageAlertVideoPlayActivity.this);
        AntsLog.d("MessageAlertVideoPlayActivity", "------------------------- imagePath = " + imagePath);
        File f = new File(imagePath);
        if(new File(imagePath).exists()){
            AntsLog.d("MessageAlertVideoPlayActivity", "------------------------- File exists " );
        }
        if (faceImages != null && faceImages.size() != 0) {
            // pageIndex holds the face count, which also feeds the alert_video_face description.
            pageIndex = faceImages.size();
            if (pageIndex == 0) {
                return;
            }
            final View parent = findView(R.id.llAlarmFace);
            parent.setVisibility(View.VISIBLE);
            TextView txtDesc = findView(R.id.face_des);
            txtDesc.setText(getString(R.string.alert_video_face, pageIndex));
            for (int i = 0; i < pageIndex; i++) {
                final FaceImage faceImage = faceImages.get(i);
                // Each face's position is set to its index in the list before its column is added.
                faceImage.setPosition(i);
                AntsLog.d("MessageAlertVideoPlayActivity", "-------------faceImageList------------ faceImage.imagePath " + faceImage.imagePath);

                addFaceView(faceImage);
            }
        } else {
            // The package is built from the alert's picture urls, picture password, local single
            // picture path and alert id.
            final FaceTagAlertPackage alertPackage = FaceTagAlertManager.obtainPackage(
                    alertItem.getPicUrls(),
                    alertItem.getPicPassword(),
                    imagePath,
                    alertItem.getAlertId());

            // The work runs on the io scheduler, the result is delivered on the main thread, and
            // AutoDispose ends the subscription with the activity scope.
            SingleSubscribeProxy usingObserver = Single.create(new SingleOnSubscribe<Boolean>() {
                @Override
                public void subscribe(final SingleEmitter<Boolean> e) throws Exception {
                    alertPackage.download();
                    alertPackage.parse();
                    // Emits true only when the download and parse calls in this condition both
                    // return true.
                    if (alertPackage.download() && alertPackage.parse()) {
                        e.onSuccess(true);
                    } else {
                        e.onSuccess(false);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider()));

            usingObserver.subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    // The face list is taken from the package whatever flag was emitted, and kept
                    // in faceImages so that later refreshes skip the download. An empty list
                    // returns before the face section is made visible.
                    faceImages = alertPackage.faceImages;
                    pageIndex = faceImages.size();
                    if (pageIndex == 0) {
                        return;
                    }
                    final View parent = findView(R.id.llAlarmFace);
                    parent.setVisibility(View.VISIBLE);
                    TextView txtDesc = findView(R.id.face_des);
                    txtDesc.setText(getString(R.string.alert_video_face, pageIndex));
                    for (int i = 0; i < pageIndex; i++) {
                        final FaceImage faceImage = alertPackage.faceImages.get(i);
                        faceImage.setPosition(i);
                        AntsLog.d("MessageAlertVideoPlayActivity", "-------------faceImageList------------ faceImage.imagePath " + faceImage.imagePath);
                        addFaceView(faceImage);
                    }

                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // Errors are only logged, and no face columns are added.
                    AntsLog.d("MessageAlertVideoPlayActivity", "throwable.getMessage() = " + throwable.getMessage());
                }
            });
        }
    }

    @Override
    protected void deleteVideo() {
        // Only asks for confirmation; the deletion itself is in onDialogConfirm.
        showConfirmDialog(R.string.alert_hint_deleteVideo);
    }

    @Override
    protected void onDialogConfirm() {
        // Deletes this single alert through the repository. On success it sets the
        // "isDeleteAlertVideo" preference, reports the statistic and finishes with
        // RESULT_CANCELED. A false result or an error only dismisses loading and shows the failure
        // message, and the screen stays open.
        showLoading();
        Alert[] alerts = new Alert[1];
        alerts[0] = alertItem;
        AlertRepository2.Companion.deleteAlerts(alerts)
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean deleted) throws Exception {
                        if (deleted) {
                            dismissLoading();
                            PreferenceManager.getInstance().putBoolean("isDeleteAlertVideo", true);
                            getHelper().showMessage(R.string.cameraSetting_delete_hint_succeed);
                            StatisticHelper.reportDeleteAlertVideoInPlay(MessageAlertVideoPlayActivity.this);
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            dismissLoading();
                            getHelper().showMessage(R.string.cameraSetting_delete_hint_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoading();
                        getHelper().showMessage(R.string.cameraSetting_delete_hint_failed);
                    }
                });
    }

    @Override
    protected long getAlertTime() {
        return alertItem.getTime();
    }

    @Override
    protected String getDeviceUid() {
        return alertItem.getDeviceUid();
    }

    @Override
    protected void initData() {
        // The alert is read without a null check, so the intent must carry "alertInfo", because
        // every later step dereferences alertItem.
        alertItem = getIntent().getParcelableExtra("alertInfo");
        AntsLog.d("bindAlert", "-----1------- info = " + alertItem);
        AntsLog.d("bindAlert", "-----2------- info.isFaceAlert = " + alertItem.getClass().getName());
        AntsLog.d("bindAlert", "-----3------- info.isFaceAlert = " + alertItem.isArchived());
        videoPath = getIntent().getStringExtra("path");
        // isResumable holds the from_push flag, which gates both the human report button and the
        // device cloud query.
        isResumable = getIntent().getBooleanExtra("from_push", false);

        // Kind 4 alerts opened from a push get a report button. It logs the NoHuman_in_Human_Alert
        // event with the video file name and then hides itself.
        if (alertItem.getAlertKind() == 4 && isResumable) {
            personView.setVisibility(View.VISIBLE);
            personView.findViewById(R.id.tvReport).setOnClickListener(v -> {
                HashMap<String, String> parammeter = new HashMap<>();
                try {
                    // The file name is the last path segment of the video url before any query
                    // string, so "h/v/abc.mp4?t=1" gives "abc.mp4". If this fails, the error is
                    // logged and the event is sent without the name.
                    String[] arr = alertItem.getVideoUrls().split("\\?")[0].split("/");
                    parammeter.put("videoUrl", arr[arr.length - 1]);
                } catch (Exception e) {
                    AntsLog.E("video stastics error " + e.toString());
                }
                StatisticHelper.logEvent(getBaseContext(), true, "NoHuman_in_Human_Alert", parammeter, alertItem.getDeviceUid());
                getHelper().showMessage(R.string.alarts_humanReport_success);
                personView.setVisibility(View.GONE);
            });
        }

        if (isResumable) {
            // The query result is not used in onNext, and the subscription lasts for the activity
            // scope.
            CloudManager.getInstance().queryDeviceCloudInfo(alertItem.getDeviceUid())
                    .as(AutoDispose.autoDisposable(getScopeProvider()))
                    .subscribe(new BaseObserver<DeviceCloudInfo>() {
                        @Override
                        public void onNext(DeviceCloudInfo deviceCloudInfo) {

                        }
                    });
        }
        imageList = alertItem.getPicPairs();
        // The delete button is disabled for any alert whose isUnread() returns false.
        if (!alertItem.isUnread()) {
            deleteButton.setEnabled(false);
        }
        //加载图片
        if (imageList != null && imageList.size() > 0) {
            // Creates one TouchImageView per picture pair, in pair order, and starts loading each
            // at once, so touchImageViews.get(i) matches picture i.
            touchImageViews = new ArrayList<>(alertItem.getPicPairs().size());
            for (int i = 0; i < alertItem.getPicPairs().size(); i++) {
                TouchImageView touchImageView = new TouchImageView(getApplicationContext());
                touchImageViews.add(touchImageView);
                touchImageViews.get(i).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                loadThumbnail(i);
            }
            dotViews = new ArrayList<>();
            if (touchImageViews.size() > 1) {
                dotsLayout.setVisibility(View.VISIBLE);
                // With more than one picture there is one more dot than pictures; for example, 3
                // pictures give 4 dots. The first dot is highlighted.
                for (int j = 0; j < imageList.size() + 1; j++) {
                    dotViews.add(new ImageView(this));
                }
                for (ImageView view : dotViews) {
                    view.setImageResource(R.drawable.alert_navigation_dot_normal);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = ScreenUtils.dpToPx(5.0F);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(5.0F);
                    dotsLayout.addView(view, layoutParams);
                }
                dotViews.get(0).setImageResource(R.drawable.alert_navigation_dot_highlight);
            }
        }

        // Kind 24 alerts show a fixed number of face crops instead of face tags. touchImageViews
        // is replaced by a list of 50dp views placed in faceListLayout, so it no longer holds the
        // picture views built above. A face count of zero returns with nothing shown.
        if (alertItem.getAlertKind() == 24) {
            pageIndex = alertItem.getFaceCount();
            if (pageIndex == 0) {
                return;
            }
            findView(R.id.llAlarmFace).setVisibility(View.VISIBLE);
            TextView txtDesc = findView(R.id.face_des);
            txtDesc.setText(getString(R.string.alert_video_face, pageIndex));
            touchImageViews = new ArrayList<>(pageIndex + 1);
            int width = ScreenUtils.dpToPx(50.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            params.rightMargin = ScreenUtils.dpToPx(8.0F);
            for (int i = 0; i < pageIndex; i++) {
                TouchImageView touchImageView = new TouchImageView(getApplicationContext());
                touchImageViews.add(touchImageView);
                touchImageViews.get(i).setLayoutParams(new LinearLayout.LayoutParams(width, width));
                touchImageViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index comes from the clicked view's place in the list, so it matches
                        // the file suffix used by loadFaceThumbnail. A view that is not in the
                        // list is ignored.
                        int pos = touchImageViews.indexOf(view);
                        if (pos == -1) {
                            return;
                        }
                        String picPath = alertItem.getPicPathSingle(getApplicationContext());
                        String filePath = picPath.split(".png")[0] + "_" + pos + ".jpg";
                        // FaceViewerActivity receives the device uid, the tapped index, its file
                        // path, the total face count and the alert's relative time.
                        Intent intent = new Intent(MessageAlertVideoPlayActivity.this, FaceViewerActivity.class);
                        intent.putExtra("uid", alertItem.getDeviceUid());
                        intent.putExtra("position", pos);
                        intent.putExtra("photopath", filePath);
                        intent.putExtra("count", pageIndex);
                        intent.putExtra("alert_time", alertItem.getRelativeTime(MessageAlertVideoPlayActivity.this));
                        startActivity(intent);
                    }
                });
                loadFaceThumbnail(i);
                faceListLayout.addView(touchImageViews.get(i), params);
            }
        } else if (alertItem.isArchived()) {
            FaceTagManager.getInstance().addListener(faceTagListener);
            refreshFaceViews();
        }

    }

    /**
     * When a video path exists, page 0 is the video and page n is picture n - 1, so page 2 saves
     * picture 1, and a negative page does nothing. Without a video, the page number is the picture
     * index.
     */
    @Override
    protected void downloadVideo(int position) {
        if (!TextUtils.isEmpty(videoPath)) {
            if (position == 0) {
                saveAlertVideo(getAlertTime());
            } else if (position > 0) {
                saveAlertImage(position - 1);
            }
        } else {
            saveAlertImage(position);
        }
    }

    /**
     * Uses the same page mapping as downloadVideo: with a video, page 0 shares the video file and
     * page n shares picture n - 1.
     */
    @Override
    protected void shareVideo(int position) {
        if (!TextUtils.isEmpty(videoPath)) {
            if (position == 0) {
                shareFile(videoPath);
            } else if (position > 0) {
                shareImage(alertItem.getPicPath(getApplicationContext(), position - 1));
            }
        } else {
            shareImage(alertItem.getPicPath(getApplicationContext(), position));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result under request code 10003, the code used for FaceTagActivity, refreshes
        // the tags and rebuilds the face row.
        if (resultCode == RESULT_OK && requestCode == 10003) {
            FaceTagManager.getInstance().refresh();
            refreshFaceViews();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters faceTagListener so that payload updates stop reaching this activity after it
        // is destroyed.
        FaceTagManager.getInstance().removeListener(faceTagListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The E911 info request runs only when the orientation is not landscape, for unread alerts
        // in the US region. The emitted info is not used here.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
            && E911Manager.instance.isUsRegion() && alertItem.isUnread()) {
            if (E911Manager.instance.isUsRegion() && alertItem.isUnread()) {
                E911Manager.instance.requestE911Info()
                        .observeOn(AndroidSchedulers.mainThread())
                        .as(AutoDispose.autoDisposable(getScopeProvider()))
                        .subscribe(new BaseObserver<E911Info>() {
                            @Override
                            public void onNext(E911Info e911Info) {

                            }
                        });
            }
        }
    }

    @Override
    protected void setupViewInLandscapeLayout() {
        // All four E911 views are hidden before the base landscape setup runs.
        slideLock.setVisibility(View.GONE);
        e911Tip.setVisibility(View.GONE);
        e911RegisterTip.setVisibility(View.GONE);
        e911SuccessTip.setVisibility(View.GONE);
        super.setupViewInLandscapeLayout();
    }

    @Override
    protected void setupViewInPortraitLayout() {
        // E911 controls are configured only for unread alerts in the US region; otherwise this
        // method leaves their visibility unchanged.
        if (E911Manager.instance.isUsRegion() && alertItem.isUnread()) {
            setupE911Buttons();
        }
        super.setupViewInPortraitLayout();
    }
}
