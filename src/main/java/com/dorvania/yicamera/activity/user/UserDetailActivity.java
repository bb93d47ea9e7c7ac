/*
 * Shows and edits the signed-in user's profile screen (avatar, nickname, email, birthday, phone
 * and password rows), filled from the cached UserInfo held by UserManager. An avatar change runs
 * as a chain: popup choice, camera or gallery pick, crop in UserIconSelectActivity, then
 * getUploadUrl, uploadIcon, updateUserIcon and refreshUserInfo. The chain ends when the Glide
 * listener in bindUserInfo reports the new image. The loading shown in getUploadUrl is dismissed
 * by whichever step ends the chain. modifyFlag records whether anything changed, so back and
 * navigation clicks return RESULT_OK to the caller.
 */
package com.dorvania.yicamera.activity.user;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.login.UserIconSelectActivity;
import com.dorvania.yicamera.api.HttpClient;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.util.FileUriUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.TimeUtils;
import com.syvolin.babycam.util.GetPathFromUriForKitkatHelper;
import com.dorvania.yicamera.view.BirthDatePopup;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.base.util.permission.PermissionListener;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.RoundImageView2;
import com.syvolin.log.AntsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.json.JSONObject;

public class UserDetailActivity extends SimpleBarRootActivity {
    private static final String TAG = "UserDetailActivity";
    /**
     * Set once a nickname or avatar change succeeds; onBackPressed and onNavigationIconClick read
     * it to choose RESULT_OK over RESULT_CANCELED.
     */
    private boolean modifyFlag = false;

    private RoundImageView2 ivUserIcon;
    /**
     * True only between a successful profile refresh after an icon update and the next image load
     * result, so the first load during onCreate shows no toast.
     */
    private boolean isWaitingChangeIcon = false;
    /**
     * Permissions requested before the camera is launched, under request code 104.
     */
    private String[] permissionList = {Manifest.permission.CAMERA};
    /**
     * 拍照或选择相册利用图片
     */
    private static final int REQUEST_CAMERA_IMAGE = 6003;
    /**
     * Request codes for the gallery pick and the crop screen; onActivityResult dispatches on
     * these, so they must stay distinct from the other codes.
     */
    private static final int REQUEST_USER_MOBILE_ALBUM_IMAGE = 6004;
    private static final int REQUEST_USER_ICON = 6005;

    private static final int REQUEST_MODIFY_USER_NICK_NAME = 6001;

    /**
     * Static, so the values outlive a single instance; iconCacheDir ends with a slash because
     * launchCamera and onActivityResult append the file name directly.
     */
    private static String iconFilePath;
    private static String iconCacheDir;
    /**
     * Per-instance flag set by initIconCacheDir; camera and gallery results are ignored while it
     * is false.
     */
    private boolean isCreatedICacheDir = false;

    private LayoutInflater layoutInflater;
    private PopupWindow popupWindow;

    private Button btnPhotograph;
    private Button btnMobileAlbumForm;
    private Button btnCancel;

    private BirthDatePopup mDatePicker;
    private TextView mDateTitleTextView;

    /**
     * Creates the camera output folder under the external cache root when storage is available.
     * The path string is rebuilt rather than taken from the File so that it keeps its trailing
     * slash.
     */
    private void initIconCacheDir() {
        if (getHelper().hasStorage()) {
            File file = new File(FileUtils.getExternalCacheRoot(AntsApplication.getAppContext()) + "/.ants/home/user_icon_camera/");
            if (!file.exists()) {
                file.mkdirs();
            }
            iconCacheDir = FileUtils.getExternalCacheRoot(AntsApplication.getAppContext()) + "/.ants/home/user_icon_camera/";
            isCreatedICacheDir = true;
        } else {
            isCreatedICacheDir = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the caller whether the profile changed while this screen was open.
        setResult(modifyFlag ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Fills the views from the cached UserInfo without a network call; it runs once during
     * onCreate and again after each refresh that follows an icon change.
     */
    private void bindUserInfo() {
        final UserInfo userInfo = UserManager.getInstance().getUserInfo();

        // Loads the icon URL into the round view with the default avatar as placeholder; the
        // listener below is where the icon-change chain finishes.
        ImageLoader.displayWithListener(this, userInfo.getIcon(), ivUserIcon, R.drawable.ic_user_def,
                new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap>
                            target, DataSource dataSource, boolean isFirstResource) {
                        // Loading is dismissed here because a refresh after an icon update leaves
                        // it shown until the new image arrives.
                        dismissLoading();
                        if (isWaitingChangeIcon) {
                            isWaitingChangeIcon = false;
                            getHelper().showToast(R.string.account_portrait_setSucceeful);
                            modifyFlag = true;
                        }
                        // Returning false lets Glide go on to set the bitmap or error drawable on
                        // the view itself.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        dismissLoading();
                        if (isWaitingChangeIcon) {
                            isWaitingChangeIcon = false;
                            getHelper().showToast(R.string.account_portrait_setFailed);
                        }
                        return false;
                    }
                });

        LabelLayout llNickname = findView(R.id.llNickname);
        String nickname = userInfo.getNickname();
        // Users of type "20" with both names set see "first last"; everyone else sees the plain
        // nickname.
        if (userInfo.getUserType().equals("20")) {
            String firstName = userInfo.getFirstName();
            String lastName = userInfo.getLastName();
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                nickname = firstName + " " + lastName;
            }
        }
        TextView nicknameView = llNickname.getDescriptionView();
        nicknameView.setText(nickname);

        LabelLayout llAccount = findView(R.id.llAccount);
        TextView accountView = llAccount.getDescriptionView();
        accountView.setText(userInfo.getUserName());

        // Needs mDatePicker for month names, which onCreate creates before calling this method.
        mDateTitleTextView.setText(formatBirthday(UserManager.getInstance().getUserInfo().getBirthday()));

        // The masked phone row is filled only for type "20" users in the China region.
        if (RegionManager.isChina() && userInfo.getUserType().equals("20")) {
            LabelLayout llPhoneNum = findView(R.id.llPhoneNum);
            String phoneNum = userInfo.getMobile();
            // Masks the fourth to seventh characters: "12345678901" becomes "123****8901"; numbers
            // of seven characters or fewer are shown unmasked.
            if (phoneNum.length() > 7) {
                phoneNum = phoneNum.substring(0, 3) + "****" + phoneNum.substring(7);
            }
            final TextView mobileView = llPhoneNum.getDescriptionView();
            mobileView.setText(phoneNum);
        }
    }

    /**
     * Reloads the profile after the icon URL has been saved. On success it sets
     * isWaitingChangeIcon before bindUserInfo, so the image listener shows the result toast and
     * sets modifyFlag. On any failure it ends the loading state itself.
     */
    private void refreshUserInfo() {
        UserManager.getInstance().refreshUserInfo(new Callback2<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean success) {
                if (code == com.syvolin.base.http.Response.getSuccessCode()) {
                    isWaitingChangeIcon = true;
                    bindUserInfo();
                } else {
                    dismissLoading();
                    getHelper().showToast(R.string.account_portrait_setFailed);
                    AntsLog.d("UserDetailActivity", "refresh user info error:" + code);
                }
            }

            @Override
            public void onFailure(int errorCode, Bundle args) {
                dismissLoading();
                getHelper().showToast(R.string.account_portrait_setFailed);
                AntsLog.d("UserDetailActivity", "refresh user info error:" + errorCode);
            }
        });
    }

    /**
     * Starts the upload chain only when the crop result carries a cropped file path. It shows
     * loading and asks CloudApi for an upload URL, which it passes to the callback from the
     * reply's data.url. Non-success codes and request failures dismiss loading and report the code
     * to the callback; request failures also pass the message under "key_error_response".
     */
    private void getUploadUrl(Intent data, final Callback2<String> callback) {
        if (data.getStringExtra("CroppedUserIconPath") != null) {
            showLoading();
            CloudApi.getImgUploadUrl().subscribe(new SafeObserver<JSONObject>() {
                @Override
                public void onSafeFailure(OkHttpException error) {
                    dismissLoading();
                    Bundle args = new Bundle();
                    args.putString("key_error_response", error.getMsg());
                    callback.onFailure(error.getCode(), args);
                }

                @Override
                public void onSafeResponse(JSONObject json) {
                    // A reply without a code reads as -1 and is treated as failure.
                    int code = json.optInt("code", -1);
                    if (code == com.syvolin.base.http.Response.getSuccessCode()) {
                        JSONObject dataObject = json.optJSONObject("data");
                        String url = dataObject.optString("url");
                        callback.onSuccess(com.syvolin.base.http.Response.getSuccessCode(), url);
                    } else {
                        dismissLoading();
                        callback.onFailure(code, null);
                    }
                }
            });
        }
    }

    /**
     * Re-encodes the cropped file as a JPEG at quality 100 and uploads the bytes to the given URL;
     * a 200 reply moves on to updateUserIcon with that same URL. Each failure path restores the
     * default avatar when the user has none, dismisses loading and shows the failure toast.
     */
    private void uploadIcon(final String uploadUrl, Intent data) {
        String path = data.getStringExtra("CroppedUserIconPath");
        if (path != null) {
            String dir = path.substring(0, path.lastIndexOf("/"));
            String picName = path.substring(path.lastIndexOf(47) + 1, path.length());

            File fileUpload = new File(dir, picName);
            // A missing crop output ends the chain here with the failure toast.
            if (!fileUpload.exists()) {
                dismissLoading();
                getHelper().showToast(R.string.account_portrait_setFailed);
                return;
            }

            FileInputStream is = null;
            ByteArrayOutputStream baos = null;
            try {
                is = new FileInputStream(fileUpload);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // jpegBytes holds the whole image in memory, so the upload does not depend on the
                // file that the finally block deletes.
                byte[] jpegBytes = baos.toByteArray();
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                if (RegionManager.isChina() && !userInfo.getUserType().equals("20")) {
                    return;
                }
                new HttpClient().upload(uploadUrl, jpegBytes, new ResponseCallback() {
                    @Override
                    public void onResponse(int code, Response response) {
                        super.onResponse(code, response);
                        // A null response or any HTTP status other than 200 counts as failure.
                        if (response == null || response.code() != 200) {
                            if (userInfo.getIcon() == null) {
                                ivUserIcon.setImageResource(R.drawable.ic_user_def);
                            }
                            dismissLoading();
                            getHelper().showToast(R.string.account_portrait_setFailed);
                            return;
                        }
                        updateUserIcon(uploadUrl);
                    }

                    @Override
                    public void onFailure(int code, OkHttpException error) {
                        if (userInfo.getIcon() == null) {
                            ivUserIcon.setImageResource(R.drawable.ic_user_def);
                        }
                        dismissLoading();
                        getHelper().showToast(R.string.account_portrait_setFailed);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                dismissLoading();
                getHelper().showToast(R.string.account_portrait_setFailed);
            } finally {
                // The cropped file is removed whether the upload succeeded or failed, so each crop
                // starts from a fresh file.
                try {
                    if (fileUpload.exists()) {
                        fileUpload.delete();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves the upload URL as the profile icon through UserApi, signed with the cached token and
     * secret. Only a success code in the reply continues to refreshUserInfo; every other outcome
     * ends the chain with the failure toast.
     */
    private void updateUserIcon(final String icon) {
        final UserInfo userInfo = UserManager.getInstance().getUserInfo();
        final UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.updateUserProfile(userInfo.getUserName(), null, null, icon, null, new SessionCallback() {
            @Override
            public void handleFailure(int requestId, String strResult) {
                if (userInfo.getIcon() == null) {
                    ivUserIcon.setImageResource(R.drawable.ic_user_def);
                }
                dismissLoading();
                getHelper().showToast(R.string.account_portrait_setFailed);
            }

            @Override
            public void handleSuccess(int requestId, JSONObject response) {
                int nResCode = response.optInt("code", -1);
                AntsLog.d(TAG, "modifyUserInfo : code = " + nResCode);
                if (nResCode == com.syvolin.base.http.Response.getSuccessCode()) {
                    refreshUserInfo();
                    return;
                }
                if (userInfo.getIcon() == null) {
                    ivUserIcon.setImageResource(R.drawable.ic_user_def);
                }
                dismissLoading();
                getHelper().showToast(R.string.account_portrait_setFailed);
            }
        });
    }

    /**
     * Dismisses the chooser popup and asks a camera app to write a photo to user_icon.jpg in
     * iconCacheDir; onActivityResult rebuilds the same path to crop it. Without a cache folder it
     * shows the account_portrait_save toast instead.
     */
    private void launchCamera() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (iconCacheDir != null && !iconCacheDir.isEmpty()) {
            iconFilePath = iconCacheDir + "user_icon.jpg";
            final File file = new File(iconCacheDir, "user_icon.jpg");
            // Removes any earlier capture so the file holds only this shot.
            if (file.exists()) {
                file.delete();
            }
            Uri iconUri;
            if (Build.VERSION.SDK_INT >= 24) {
                iconUri = FileUriUtil.getFileUri(this, file);
            } else {
                iconUri = Uri.fromFile(file);
            }
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, iconUri);
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            // Without a camera app the exception is logged and nothing else happens.
            try {
                startActivityForResult(cameraIntent, REQUEST_CAMERA_IMAGE);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }
        getHelper().showToast(R.string.account_portrait_save);
    }

    /**
     * Resolves the picked or captured Uri to a file path and opens the crop screen with it; if no
     * path can be resolved, nothing is started.
     */
    private void cropIcon(Uri uri) {
        Intent cropIntent = new Intent(UserDetailActivity.this, UserIconSelectActivity.class);
        String picPath = GetPathFromUriForKitkatHelper.getPath(UserDetailActivity.this, uri);
        if (picPath != null) {
            cropIntent.putExtra("UserIconFullPath", picPath);
            startActivityForResult(cropIntent, REQUEST_USER_ICON);
        }
    }

    /**
     * Refreshes the profile from the server when the screen opens, after bindUserInfo has shown
     * cached data; only the birthday label is updated from the result.
     */
    private void loadUserInfo() {
        showLoading();
        UserManager.getInstance().refreshUserInfo(new Callback2<Boolean>() {

            @Override
            public void onSuccess(int code, Boolean result) {
                dismissLoading();
                if (code == com.syvolin.base.http.Response.getSuccessCode()) {
                    mDateTitleTextView.setText(formatBirthday(UserManager.getInstance().getUserInfo().getBirthday()));
                }
            }

            @Override
            public void onFailure(int errorCode, Bundle args) {
                dismissLoading();
            }
        });
    }

    /**
     * Drives the birthday popup: a chosen date is sent as yyyyMMdd and, once the server confirms,
     * is stored in the cached UserInfo and shown in its long form. Showing the popup dims the
     * window background and dismissing it restores the background.
     */
    private BirthDatePopup.DateSelectListener birthdayPickerListener = new BirthDatePopup.DateSelectListener() {
        @Override
        public void onDateSelected(int year, int month, int day) {
            showLoading();
            // The label uses the picker's month name, then day and year; buildDateString gives the
            // stored form, so month 3 and day 5 become "0305" after the year.
            final String dateString = mDatePicker.getMonthName(month) + " " + day + ", " + year;
            final String birthday = buildDateString(year,month,day);
            // The birthday goes through UserManager.changePassword with the two other arguments
            // empty; only a true result counts as saved.
            UserManager.getInstance().changePassword(birthday, "", "", new Callback2<Boolean>() {
                @Override
                public void onSuccess(int code, Boolean result) {
                    dismissLoading();
                    if (result) {
                        // 保存birthday
                        UserManager.getInstance().getUserInfo().setBirthday(birthday);
                        mDateTitleTextView.setText(dateString);
                    } else {
                        getHelper().showToast(R.string.account_saveFailed);
                    }
                }
                @Override
                public void onFailure(int code, Bundle result) {
                    dismissLoading();
                    getHelper().showToast(R.string.account_saveFailed);
                }
            });
        }
        @Override
        public void onCancel() {
        }
        @Override
        public void onShow() {
            getHelper().setBackgroundAlpha(0.5f, true);
        }
        @Override
        public void onDismiss() {
            getHelper().setBackgroundAlpha(1f, false);
        }
    };

    /**
     * Order matters: the cache folder is prepared first, mDatePicker exists before formatBirthday
     * is used, and bindUserInfo shows cached data before loadUserInfo asks the server.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        initIconCacheDir();
        setContentView(R.layout.activity_user_detail);
        setTitle(R.string.user_detail);

        ivUserIcon = findView(com.syvolin.yiplayer.R.id.ivUserIcon);
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        boolean isYi20User = userInfo.getUserType().equals("20");
        LabelLayout llAccount = findView(R.id.llAccount);
        // The account row stays hidden, though bindUserInfo still fills its text.
        llAccount.setVisibility(View.GONE);

        LabelLayout llNickname = findView(R.id.llNickname);
        TextView nicknameView = llNickname.getDescriptionView();
        nicknameView.setMaxEms(12);
        // The nickname arrow is hidden by default and shown below only for users who may edit the
        // nickname.
        llNickname.getIndicatorView().setVisibility(View.INVISIBLE);

        LabelLayout llBirthday = findView(R.id.llUserBirthday);
        mDatePicker = new BirthDatePopup(this);
        mDatePicker.setDateListener(birthdayPickerListener);
        mDateTitleTextView = llBirthday.getDescriptionView();
        mDateTitleTextView.setText(formatBirthday(UserManager.getInstance().getUserInfo().getBirthday()));
        llBirthday.setVisibility(isYi20User ? View.VISIBLE : View.GONE);

        final LabelLayout llEmail = findView(R.id.llEmail);
        llEmail.setVisibility(View.VISIBLE);
        TextView emailView = llEmail.getDescriptionView();
        // Type "20" users see their email here; others see their user name.
        emailView.setText(isYi20User ? userInfo.getEmail() : userInfo.getUserName());
        llEmail.getIndicatorView().setVisibility(View.VISIBLE);
        llEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(UserCurrentAccountActivity.class);
            }
        });

        // Click handlers for nickname, avatar, password and birthday are attached only for type
        // "20" users; for other users these rows have no handler.
        if (isYi20User) {

            llNickname.getIndicatorView().setVisibility(View.VISIBLE);
            llNickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(UserDetailActivity.this, UserNameChangeActivity.class);
                    startActivityForResult(intent, REQUEST_MODIFY_USER_NICK_NAME);
                }
            });

            findView(R.id.ivIconEdit).setVisibility(View.VISIBLE);
            ivUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIconPopup(ivUserIcon);
                }
            });

            LabelLayout llPassword = findView(com.dorvania.yicamera.yilife.R.id.llPassword);
            llPassword.setVisibility(View.VISIBLE);
            llPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { //进入密码修改页面
                    toActivity(UserPasswordChangeActivity.class);
                }
            });
            llBirthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 每次关闭时，更新默认日期为用户当前设置的日期
                    if (!mDatePicker.isShowing()) {
                        if (TextUtils.isEmpty(UserManager.getInstance().getUserInfo().getBirthday())) {
                            // 如果未设置生日，则以当前时间减35年作为起始选中时间
                            String year = TimeUtils.getTodayYear();
                            String month = TimeUtils.getTodayMonth();
                            String day = TimeUtils.getTodayDay();
                            int yearValue = Integer.valueOf(year);
                            year = String.valueOf(yearValue - 35);
                            mDatePicker.setDate(Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day));
                        } else {
                            mDatePicker.setDateFromString(UserManager.getInstance().getUserInfo().getBirthday());
                        }
                    }
                    // Toggles the popup, so a tap while it is showing closes it; the preset above
                    // runs only when opening.
                    mDatePicker.setVisible(!mDatePicker.isShowing());
                }
            });
        }
        bindUserInfo();
        loadUserInfo();
    }

    /**
     * Cancelled or failed results return before super is called. The camera case rebuilds the
     * capture path from iconCacheDir, the gallery case crops the returned Uri, and the crop case
     * starts the upload chain with the result Intent, which carries the cropped file path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_MODIFY_USER_NICK_NAME: { //修改昵称
                String value = data.getStringExtra("nickname");
                if (value != null) {
                    // Only a returned nickname counts as a change; the label is updated locally
                    // without a refresh.
                    modifyFlag = true;
                    LabelLayout llNickname = findView(R.id.llNickname);
                    TextView nicknameView = llNickname.getDescriptionView();
                    nicknameView.setText(value);
                }
                break;
            }
            case REQUEST_CAMERA_IMAGE: {
                if (isCreatedICacheDir) {
                    iconFilePath = iconCacheDir + "user_icon.jpg";
                    cropIcon(Uri.fromFile(new File(iconFilePath)));
                }
                break;
            }
            case REQUEST_USER_MOBILE_ALBUM_IMAGE: { //相册选图
                if (isCreatedICacheDir) {
                    if (data == null) {
                        return;
                    }
                    Uri originalUri = data.getData();
                    cropIcon(originalUri);
                }

                break;
            }
            case REQUEST_USER_ICON: {
                if (data != null) {
                    final UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    getUploadUrl(data, new Callback2<String>() {
                        @Override
                        public void onSuccess(int code, String result) {
                            AntsLog.i(TAG, "upload url is:" + result);
                            uploadIcon(result, data);
                        }

                        @Override
                        public void onFailure(int errorCode, Bundle args) {
                            AntsLog.d(TAG, "get upload url failed, errorCode=" + errorCode);
                            dismissLoading();
                            // Puts the default avatar back when the user has no icon, since no new
                            // image will load.
                            if (userInfo.getIcon() == null) {
                                ivUserIcon.setImageResource(R.drawable.ic_user_def);
                            }
                            getHelper().showToast(R.string.account_portrait_setFailed);
                        }
                    });
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires the three chooser buttons once, when the popup is first built. The camera button only
     * requests the camera permission; launchCamera runs from permissionCallback and closes the
     * popup itself.
     */
    public void initUserIconPopupWindow(View menuView) {
        btnPhotograph = menuView.findViewById(R.id.btnPhotograph);
        btnMobileAlbumForm = menuView.findViewById(R.id.btnMobileAlbumForm);
        btnCancel = menuView.findViewById(R.id.btnCancel);

        this.btnPhotograph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //使用拍照
                PermissionHelper.forActivity(UserDetailActivity.this).requestPermissions(this, 104, permissionCallback, permissionList);
            }
        });
        this.btnMobileAlbumForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //选取图片
                popupWindow.dismiss();
                // CATEGORY_OPENABLE limits results to Uris that can be opened as a stream.
                Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
                getAlbum.addCategory(Intent.CATEGORY_OPENABLE);
                getAlbum.setType("image/*");
                startActivityForResult(getAlbum, REQUEST_USER_MOBILE_ALBUM_IMAGE);
            }
        });
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Matches request code 104 from the camera button; a denial does nothing and leaves the popup
     * open.
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode) {
            if (requestCode == 104)
                //使用拍照
                launchCamera();
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> denyList) {
        }
    };

    /**
     * Builds the full-screen chooser on first use and reuses it afterwards, setting its options
     * again on each show. The window is dimmed to 0.7 alpha and restored to 1 on dismiss. Tapping
     * outside the buttons closes it. Always returns 0.
     */
    private int showIconPopup(View view) {
        getHelper().setBackgroundAlpha(0.7f, true);
        if (popupWindow == null) {
            View menuView = layoutInflater.inflate(R.layout.pop_setup_user_icon, null);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });
            // -1 by -1 is MATCH_PARENT in both directions, so the popup covers the window and its
            // root view catches taps outside the buttons.
            popupWindow = new PopupWindow(menuView, -1, -1, true);
            initUserIconPopupWindow(menuView);
        }
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                getHelper().setBackgroundAlpha(1f, false);
            }
        });
        return 0;
    }

    @Override
    public void onNavigationIconClick(View v) {
        // Same result rule as onBackPressed, applied to the toolbar's navigation icon.
        setResult(modifyFlag ? RESULT_OK : RESULT_CANCELED);
        super.onNavigationIconClick(v);
    }

    /**
     * Runs on every return to the screen, so the email bind row reflects changes made in
     * UserEmailBindChangeActivity; the row is shown only for type "20" users in the China region.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        boolean isYi20User = userInfo.getUserType().equals("20");
        boolean isChina = RegionManager.isChina();
        if (isYi20User && isChina) {
            final LabelLayout llEmailBind = findView(R.id.llEmailBind);
            llEmailBind.setVisibility(View.VISIBLE);
            llEmailBind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toActivity(UserEmailBindChangeActivity.class);
                }
            });

            if (!TextUtils.isEmpty(userInfo.getEmail())) {
                // "abcdef@host" is shown as "abc***@host"; a local part of three characters or
                // fewer is kept whole.
                String email = userInfo.getEmail().split("@")[0];
                // 保留前三位，其余用***代替
                String formatEmail = (email.length() > 3 ? email.substring(0, 3) + "***" : email) + "@" + userInfo.getEmail().split("@")[1];
                TextView emailView = llEmailBind.getDescriptionView();
                emailView.setText(formatEmail);
            }
        }
    }

    /**
     * 把yyyyMMdd格式的生日String转换成 "月份名 日, 年" 的格式
     */
    private String formatBirthday(String date) {
        final String yyyyMMdd = "^\\d{8}$";
        Pattern pattern = Pattern.compile(yyyyMMdd);
        Matcher matcher = pattern.matcher(date);
        // Only exactly eight digits match; anything else, including an empty string, gives an
        // empty label. For input ending in 0305, month 3 is looked up and the day shows as 5,
        // since Integer.valueOf drops the leading zero.
        if (matcher.matches()) {
            String year = date.substring(0, 4);
            String month = date.substring(4, 6);
            String day = date.substring(6, 8);
            return mDatePicker.getMonthName(Integer.valueOf(month)) + " " + Integer.valueOf(day) + ", "
                    + year;
        } else {
            return "";
        }
    }

    /**
     * 月份与日的数字在1-9之间需要补零
     */
    private String buildDateString(int year, int month, int day) {
        String date = String.valueOf(year);
        // Produces the yyyyMMdd form that formatBirthday parses: month 3 and day 5 append "0305"
        // to the year, which itself is not padded.
        if (month < 10) {
            date += "0" + month;
        } else {
            date += month;
        }
        String dayText = String.valueOf(day);
        if (day < 10) {
            dayText = "0" + day;
        }
        date += dayText;
        return date;
    }

}
