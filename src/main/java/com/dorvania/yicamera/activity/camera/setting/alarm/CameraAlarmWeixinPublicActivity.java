/*
 * Manages alerts through a WeChat public account. onCreate registers the WeChat API, reads the
 * camera uid and builds a UserApi from the current user's token and token secret. When WeChat is
 * installed, the change row asks the server for a QR code for the user name and uid. A successful
 * reply is turned into a JumpToBizProfile request that opens the account profile in WeChat. The
 * cancel row shows a confirmation dialog.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.log.AntsLog;

import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class CameraAlarmWeixinPublicActivity extends SimpleBarRootActivity {
    /**
     * Created in a field initializer, before onCreate runs, using the application context rather
     * than this activity.
     */
    private IWXAPI weixinApi = WXAPIFactory.createWXAPI(AntsApplication.getInstance3(), "YOUR_WEIXIN_APP_ID", true);
    private UserApi qrCodeRequester;
    private String deviceCode;
    private String uid;

    private void requestQrCode() {
        // Loading id 1 is dismissed with the same id on both the failure path and the success
        // path.
        showLoading(1);
        qrCodeRequester.getWeixinQrcode(deviceCode, uid, new SessionCallback() {
            @Override
            public void handleFailure(int code, final String errMsg) {
                dismissLoading(1);
                AntsLog.d("CameraAlarmWeixinPublicActivity", "weixin get_qrcode_fail");
            }

            @Override
            public void handleSuccess(final int code, JSONObject dataJson) {
                dismissLoading(1);
                AntsLog.d("CameraAlarmWeixinPublicActivity", "weixin get_qrcode_success:" + dataJson);
                // Success requires the JSON body's own "code" to equal the success code. Any other
                // reply only closes the loading indicator and shows the user nothing.
                if (dataJson != null && dataJson.has("code") && Response.getSuccessCode() == dataJson.optInt("code")) {
                    String qrcodeUrl = dataJson.optString("qrCode");
                    JumpToBizProfile.Req req = new JumpToBizProfile.Req();
                    req.toUserName = "YOUR_WEIXIN_ACCOUNT_ID";
                    req.profileType = 1;
                    // The QR code URL from the server is passed to WeChat as the request's extra
                    // message.
                    req.extMsg = qrcodeUrl;
                    weixinApi.sendReq(req);
                }
            }
        });
    }

    private void confirmUnfollow() {
        getHelper().showConfirmDialog(R.string.cameraSetting_weChat_hint_unfollow, R.string.system_confirm, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
            }
        });
    }

    private void initView(){
        LabelLayout llWeixinPublicCancel = findView(R.id.llWeixinPublicCancel);
        LabelLayout llWeixinPublicChange = findView(R.id.llWeixinPublicChange);
        llWeixinPublicCancel.setOnClickListener(this);
        llWeixinPublicChange.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.llWeixinPublicCancel:
                confirmUnfollow();
                break;
            case R.id.llWeixinPublicChange:
                if (getHelper().isWeixinInstalled()) {
                    requestQrCode();
                } else {
                    getHelper().showMessage(R.string.cameraSetting_weChat_hint_noWechat);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_weixin_public);
        setTitle(R.string.system_weixinPublic);

        // The app must be registered here, before any sendReq call in requestQrCode.
        weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
        uid = getIntent().getStringExtra("uid");

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // The QR request identifies the user by the signed-in user's user name, paired with the
        // uid from the intent.
        deviceCode = UserManager.getInstance().getUserInfo().getUserName();
        qrCodeRequester = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());

        initView();
    }
}
