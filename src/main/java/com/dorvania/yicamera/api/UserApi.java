/*
 * Wraps the user-account, device-sharing, push-setting and device-status HTTP endpoints, with one
 * public method per call and a ResponseCallback that receives each reply. Most methods fill an
 * insertion-ordered map of fields that includes seq = "1". Many then pass the map to signParams
 * with a key such as apiKey + '&' + apiSecret, wrap it in RequestParams and attach the returned
 * value as hmac. The request then goes to the inherited httpClient or postRequest. Password
 * arguments go through HmacSigner.sign before they enter any map. Many calls then hand the path
 * and parameters to the inherited logRequestUrl.
 */
package com.dorvania.yicamera.api;

import android.os.Build;

import com.dorvania.yicamera.net.request.RequestParams;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.util.HmacSigner;

import java.util.LinkedHashMap;

/**
 * Declares no fields of its own. apiKey, apiSecret, httpClient, signParams, buildFullUrl,
 * buildEncodedUrl, logRequestUrl and postRequest all come from LogUploadClient, so each call
 * depends on how the constructor set up that superclass.
 */
public class UserApi extends LogUploadClient {

    /**
     * The key and secret are handed to LogUploadClient and read back as apiKey and apiSecret. Most
     * methods join them with '&', so a key "k1" and a secret "s1" give the sign key "k1&s1".
     */
    public UserApi(String apiKey, String apiSecret) {
        super(apiKey, apiSecret);
    }

    public void getUserProp(String userId, ResponseCallback callback) {
        // LinkedHashMap keeps insertion order, so seq and then userid is the order in which the
        // fields are iterated when the map is signed and wrapped.
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        // The hmac is computed from the map before RequestParams exists and before hmac is added,
        // so the signature never covers its own value.
        requestParams.put("hmac",hmac);

        String url = buildFullUrl("/v4/users/prop");

        httpClient.get(url, requestParams, callback);

        // Logging runs after the request is handed to the client and receives the bare path rather
        // than the full URL.
        logRequestUrl("/v4/users/prop", requestParams);
    }

    public void changePassword(String userId, String oldPassword, String newPassword, ResponseCallback callback) {
        // Both passwords go through HmacSigner.sign, so only its results enter the map: the old
        // password is sent as password and the new one as new_password.
        String encryptPassword = HmacSigner.getInstance().sign(oldPassword);
        String encryptNewPwd = HmacSigner.getInstance().sign(newPassword);

        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("password", encryptPassword);
        params.put("new_password", encryptNewPwd);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac",hmac);

        buildEncodedUrl("/v4/users/password", requestParams);

        String url = buildFullUrl("/v4/users/password");
        httpClient.post(url, requestParams, callback);
    }

    public void requestResetPassword(String account, String client_code, String validationId, ResponseCallback callback) {
        // No hmac is added here; the account, the client code and the validation code id are
        // posted unsigned.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("account", account);
        params.put("client_code", client_code);
        params.put("validationCodeId", validationId);
        RequestParams requestParams = new RequestParams(params);
        buildEncodedUrl("/v4/users/request_reset_pwd", requestParams);

        String url = buildFullUrl("/v4/users/request_reset_pwd");
        httpClient.post(url, requestParams, callback);
    }

    public void requestResetPasswordByType(boolean isSms, String getValue, String client_code, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");

        // isSms only picks the field name for the same value: true sends it as mobile and false
        // sends it as email.
        if (isSms) {
            params.put("mobile", getValue);
        } else {
            params.put("email", getValue);
        }
        params.put("client_code", client_code);
        RequestParams requestParams = new RequestParams(params);

        // Only the SMS path is signed, and its sign key is built from the request's own values
        // instead of apiKey and apiSecret. For example, mobile "12345" with client code "86" gives
        // the key "12345&86". The email path posts with no hmac.
        if (isSms) {
            String signKey = getValue + '&' + client_code;
            String hmac = signParams(params, signKey);
            requestParams.put("hmac",hmac);
        }

        buildEncodedUrl("/v4/users/request_reset_pwd", requestParams);
        String url = buildFullUrl("/v4/users/request_reset_pwd");
        httpClient.post(url, requestParams, callback);
    }

    public void resetPassword(String account, String password, String emailCode, ResponseCallback callback) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("account", account);

        // The password enters the map only as its HmacSigner.sign result, email_code follows it,
        // and the request goes out with no hmac.
        String encryptPassword = HmacSigner.getInstance().sign(password);
        params.put("password", encryptPassword);
        params.put("email_code", emailCode);

        RequestParams requestParams = new RequestParams(params);

        buildEncodedUrl("/v4/users/reset_pwd", requestParams);

        String url = buildFullUrl("/v4/users/reset_pwd");
        httpClient.post(url, requestParams, callback);
    }

    public void resetPasswordByCode(boolean isSms, String getValue, String password, String code, ResponseCallback callback) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");

        // As in requestResetPasswordByType, isSms only chooses mobile or email as the field name.
        // The verification code is sent under the single name code in both cases, and no hmac is
        // added.
        if (isSms) {
            params.put("mobile", getValue);
        } else {
            params.put("email", getValue);
        }

        String encryptPassword = HmacSigner.getInstance().sign(password);
        params.put("password", encryptPassword);
        params.put("code", code);

        RequestParams requestParams = new RequestParams(params);

        buildEncodedUrl("/v4/users/reset_pwd", requestParams);

        String url = buildFullUrl("/v4/users/reset_pwd");
        httpClient.post(url, requestParams, callback);
    }

    public void getExtInfo(String userId, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac",hmac);

        String url = buildFullUrl("/v4/users/extinfo");
        httpClient.get(url, requestParams, callback);

        logRequestUrl("/v4/users/extinfo", requestParams);
    }

    public void updateExtInfo(String userId, String birthday, String firstName, String lastName, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        // timezone, language and location are sent as empty strings here. updateUserSettings fills
        // these fields on the same extinfo path.
        params.put("timezone", "");
        params.put("language", "");
        params.put("location", "");
        // the hmac covers only the fields added so far
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        params.put("birthday", birthday);
        params.put("first_name", firstName);
        params.put("last_name", lastName);

        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac",hmac);

        // The fields travel in the URL returned by buildEncodedUrl, because the put call receives
        // only the URL and the callback.
        String url = buildEncodedUrl("/v4/users/extinfo", requestParams);

        httpClient.put(url, callback);
    }

    public void updateUserSettings(String userId, String timezone, String language, String location, String notifySoundUri, boolean notifySoundUriEnable, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("timezone", timezone);
        params.put("language", language);
        params.put("location", location);
        // notifySoundUri is put only when notifySoundUriEnable is true, so only then is it signed
        // and sent. When the flag is false the field is absent from both.
        if (notifySoundUriEnable) {
            params.put("notifySoundUri", notifySoundUri);
        }
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac",hmac);

        // As in updateExtInfo, every field, including hmac, reaches the server only through this
        // URL.
        String url = buildEncodedUrl("/v4/users/extinfo", requestParams);

        httpClient.put(url, callback);
    }

    /**
     *
     * @param userId 用户ID
     */

    public void updateUserProfile(String userId, String firstName, String lastName, String imageName, String phone, ResponseCallback callback) {
        // Null first name, last name, image and phone become "" so the map holds no null for them.
        // userId is not checked.
        if(firstName == null){
            firstName = "";
        }
        if(lastName == null){
            lastName = "";
        }
        if(imageName == null){
            imageName = "";
        }
        if(phone == null){
            phone = "";
        }
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        // name is not an argument; it is read from the current user held by UserManager, so
        // getUserInfo must return a non-null user when this runs.
        params.put("name", UserManager.getInstance().getUserInfo().getNickname());
        params.put("img", imageName);
        params.put("mobile", phone);
        // the hmac covers only the fields added so far
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);


        params.put("first_name", firstName);
        params.put("last_name", lastName);

        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac",hmac);

        String url = buildFullUrl("/v4/users/prop");
        // The query string is appended by hand to the full URL and put receives no parameters, so
        // first_name, last_name and hmac reach the server only through this string.
        url += "?" + requestParams.toQueryString();
        httpClient.put(url, callback);
    }


    public void getValidationCodeId(ResponseCallback callback) {
        String url = buildFullUrl("/v4/users/validation_code_id");
        // Neither validation-code fetch sends any parameters, so both pass null to logRequestUrl
        // in place of RequestParams.
        httpClient.get(url, callback);

        logRequestUrl("/v4/users/validation_code_id", null);
    }

    public void getValidationCode(ResponseCallback callback) {
        String url = buildFullUrl("/v4/users/validation_code");
        httpClient.get(url, callback);

        logRequestUrl("/v4/users/validation_code", null);
    }

    public void verifyValidationCode(String validationCodeId, ResponseCallback callback){
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The validation code id is sent on its own, with no seq and no hmac.
        params.put("validationCodeId", validationCodeId);
        RequestParams requestParams = new RequestParams(params);

        String url = buildFullUrl("/v4/users/validation_code");
        httpClient.get(url, requestParams, callback);

        logRequestUrl(url, requestParams);
    }

    public void login(String username, String password, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        String encryptPwd = HmacSigner.getInstance().sign(password);
        boolean isEmail = AccountUtils.isValidEmail(username);

        params.put("seq", "1");
        if (RegionManager.isChina()) {
            if (isEmail) {
                params.put("email", username);
            } else {
                params.put("mobile", username);
            }
        } else {
            params.put("account", username);
        }
        params.put("password", encryptPwd);
        // Device fields come from android.os.Build: the brand, the model, and the release prefixed
        // with "Android ", for example "Android 13".
        params.put("dev_name", Build.BRAND);
        params.put("dev_type", Build.MODEL);
        params.put("dev_os_version", "Android " + Build.VERSION.RELEASE);

        // Login carries no hmac. It goes out as a GET whose parameters include the HmacSigner
        // result for the password.
        RequestParams requestParams = new RequestParams(params);

        String url = buildFullUrl("/v4/users/login");
        httpClient.get(url, requestParams, callback);

        // Only the path is logged, with null parameters, so the login fields are not passed to
        // logRequestUrl.
        logRequestUrl("/v4/users/login", null);
    }

    public void deleteUser(String userId, String password, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        // The password is sent only as its HmacSigner.sign result, and that result is signed
        // together with seq and userid.
        String encryptPwd = HmacSigner.getInstance().sign(password);
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("password", encryptPwd);
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac",hmac);
        buildEncodedUrl("/v4/users/delete", requestParams);
        String url = buildFullUrl("/v4/users/delete");

        // The signed parameters go out through the client's delete call.
        httpClient.delete(url, requestParams, callback);
    }

    public void register(String name,
                         String account,
                         String password,
                         String language,
                         String clientCode,
                         String logTime,
                         String country,
                         String agreementVersion,
                         String appVersion,
                         String phone_model,
                         String validationCodeId,
                         ResponseCallback callback) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        // The fields are posted unsigned in this fixed order, with the password replaced by its
        // HmacSigner.sign result. The caller supplies every other value, including log_time and
        // app_version.
        String encryptPwd = HmacSigner.getInstance().sign(password);
        params.put("seq", "1");
        params.put("name", name);
        params.put("account", account);
        params.put("password", encryptPwd);
        params.put("language", language);
        params.put("client_code", clientCode);
        params.put("log_time", logTime);
        params.put("country", country);
        params.put("agreement_version", agreementVersion);
        params.put("app_version", appVersion);
        params.put("phone_model", phone_model);
        params.put("validationCodeId", validationCodeId);

        RequestParams requestParams = new RequestParams(params);
        buildEncodedUrl("/v4/users/register", requestParams);

        String url = buildFullUrl("/v4/users/register");
        httpClient.post(url, requestParams, callback);
    }

    public void registerByMobile(String mobile, String code, String password, String language, ResponseCallback callback) {
        // Nulls become "" before the password is ciphered and the fields are put, so
        // HmacSigner.sign never receives null here.
        mobile = mobile == null ? "" : mobile;
        code = code == null ? "" : code;
        password = password == null ? "" : password;
        language = language == null ? "" : language;

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String encryptPwd = HmacSigner.getInstance().sign(password);
        // Here seq is put last, after an empty name, and no hmac is added. The fields travel only
        // in the URL from buildEncodedUrl, because put takes the URL and the callback.
        params.put("sms_code", code);
        params.put("language", language);
        params.put("password", encryptPwd);
        params.put("mobile", mobile);
        params.put("name", "");
        params.put("seq", "1");

        RequestParams requestParams = new RequestParams(params);

        String url = buildEncodedUrl("/v4/users/mobile/register", requestParams);
        httpClient.put(url, callback);
    }

    public void resendActivationCode(String name, String email, String password, ResponseCallback callback) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // HmacSigner.sign runs before the map is filled. The name, the email and the signed
        // password are then posted with no hmac.
        String encryptPassword = HmacSigner.getInstance().sign(password);
        params.put("seq", "1");
        params.put("name", name);
        params.put("email", email);
        params.put("password", encryptPassword);

        RequestParams requestParams = new RequestParams(params);
        buildEncodedUrl("/v4/users/resend_activation_code", requestParams);

        String url = buildFullUrl("/v4/users/resend_activation_code");
        httpClient.post(url, requestParams, callback);
    }

    public void authenticateToken(String userId, String token, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("token", token);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac",hmac);

        // country and appName are added after the hmac is computed, so they are sent but not
        // covered by it. country is read from RegionManager at call time, and appName is fixed.
        requestParams.put("country", RegionManager.getCountryCode());
        requestParams.add("appName", "yihome");
        buildEncodedUrl("/v4/users/auth_token", requestParams);
        String url = buildFullUrl("/v4/users/auth_token");
        httpClient.post(url, requestParams, callback);
    }

    public void updateSecurityProp(String userId, String email, String code, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();

        params.put("seq", "1");
        params.put("userid", userId);
        // mobile is put as an empty string, so the signed fields carry it alongside email and
        // code.
        params.put("mobile", "");
        params.put("email", email);
        params.put("code", code);

        String signKey = apiKey + '&' + apiSecret;
        String sign = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac", sign);

        String url = buildEncodedUrl("/v4/users/security_prop", requestParams);
        url = buildFullUrl("/v4/users/security_prop");
        httpClient.post(url, requestParams, callback);
    }

    /**
     * @param userId 被分享者ID
     * @param token 分享码
     * @param callback 回调函数
     */
    public void acceptDeviceShare(String userId, String token, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("share_token", token);   // 分享码

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        // hmac is attached after signing here too, so it is not part of its own input. The
        // following device-share and push calls attach it the same way, with add.
        requestParams.add("hmac", hmac);
        String url = buildFullUrl("/v4/deviceshare/accept");
        httpClient.get(url, requestParams, callback);

        logRequestUrl("/v4/deviceshare/accept", requestParams);

    }

    /**
     * @param userId      用户ID
     * @param cameraId    摄像机id（为字符串）
     * @param appPushFlag 想要设置的开关flag
     * @param callback
     */
    public void setAppPushFlag(String userId, String cameraId, String appPushFlag, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", cameraId);
        // app_push_flag is passed through as a string and signed together with userid and uid. The
        // update travels only in the URL from buildEncodedUrl.
        params.put("app_push_flag", appPushFlag);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams urlParams = new RequestParams(params);
        urlParams.add("hmac", hmac);

        String url = buildEncodedUrl("/v4/alert/app_push_prop", urlParams);
        httpClient.put(url, callback);
    }

    public void getAppPushProp(String userId, String cameraId, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        // 设备uid
        params.put("uid", cameraId);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);

        String url = buildFullUrl("/v4/alert/app_push_prop");
        httpClient.get(url, requestParams, callback);

        logRequestUrl("/v4/alert/app_push_prop", requestParams);
    }

    /**
     * @param cameraId 摄像机Id
     * @param callback 回调函数
     */
    public void getSharedDetails(String userId, String cameraId, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", cameraId);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildFullUrl("/v4/deviceshare/shareddetails");
        httpClient.get(url, requestParams, callback);

        logRequestUrl("/v4/deviceshare/shareddetails", requestParams);

    }

    /**
     * @param cameraId 摄像机Id
     * @param language 分享码语言
     * @param callback 回调函数
     */
    public void shareDeviceInvite(String userId, String cameraId, String language, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", cameraId);
        params.put("language", language);

        // region and type are fixed values that are signed along with the caller's fields, so
        // every invite goes out with region "reserved" and type "1".
        params.put("region", "reserved");
        params.put("type", "1");

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildFullUrl("/v4/deviceshare/invite");
        httpClient.get(url, requestParams, callback);

        logRequestUrl("/v4/deviceshare/invite", requestParams);
    }

    /**
     * @param cameraId  摄像机Id
     * @param callback  回调函数
     */
    public void queryInviterDevice(String userId, String cameraId, String inviteeId, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("inviteeid", inviteeId);
        params.put("uid", cameraId);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildFullUrl("/v4/deviceshare/inviterdevice");
        // This lookup is sent through the client's delete call, as getInviteeDevice below is.
        httpClient.delete(url, requestParams, callback);

        logRequestUrl("/v4/deviceshare/inviterdevice", requestParams);

    }

    public void getInviteeDevice(String userId, String cameraId, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", cameraId);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildFullUrl("/v4/deviceshare/inviteedevice");
        httpClient.delete(url, requestParams, callback);

        logRequestUrl("/v4/deviceshare/inviteedevice", requestParams);
    }

    /**
     * 获取共享密码
     */
    public void getSharePassword(String userId, String cameraId, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        // The camera id is sent as uid, and the signature covers seq, userid and uid only.
        params.put("uid", cameraId);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);

        String url = buildFullUrl("/v4/devices/sharepassword");
        httpClient.get(url, requestParams, callback);

        logRequestUrl("/v4/devices/sharepassword", requestParams);
    }

    public void fetchDeviceStatus(String userId, String cameraId, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        // seq is put after userid and uid here, so the fields are iterated in a different order
        // from most calls. getWeixinQrcode and setDevicePushFlag use the same order.
        params.put("userid", userId);
        params.put("uid", cameraId);
        params.put("seq", "1");
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildFullUrl("/v4/weixin/app/device_status");
        httpClient.get(url, requestParams, callback);

        logRequestUrl("/v4/weixin/app/device_status", requestParams);
    }

    public void getTnpDeviceInfo(String ownerId, String did, ResponseCallback callback) {
        // The URL is built first, but only the map and its signature feed the request. ownerId
        // goes out as userid and did goes out as uid.
        String url = buildFullUrl("/v4/tnp/device_info");
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", ownerId);
        params.put("uid", did);
        //签名
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac", hmac);
        httpClient.get(url, requestParams, callback);
        logRequestUrl("/v4/tnp/device_info", requestParams);
    }

    public void getWeixinQrcode(String userId, String uid, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("seq", "1");
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac", hmac);
        // The request goes through the inherited postRequest helper rather than httpClient.post,
        // carrying the signed parameters.
        postRequest(buildFullUrl("/v4/weixin/app/_qrcode"), requestParams, callback);

        logRequestUrl("/v4/weixin/app/_qrcode", requestParams);
    }

    public void setDevicePushFlag(String userId, String cameraId, String pushFlag, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("userid", userId);
        params.put("uid", cameraId);
        params.put("seq", "1");
        // push_flag is added before signing, so it is covered by the hmac. This update shares the
        // device_status path with fetchDeviceStatus but goes through put with the URL alone.
        params.put("push_flag", pushFlag);
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildEncodedUrl("/v4/weixin/app/device_status", requestParams);
        httpClient.put(url, callback);
    }

    public void requestEditSecurityProp(String userId, String to, String password, ResponseCallback callback) {
        LinkedHashMap params = new LinkedHashMap();
        // The password is signed as its HmacSigner result, together with an empty mobile and the
        // address given as to, which is sent as email.
        String encryptPassword = HmacSigner.getInstance().sign(password);

        params.put("seq", "1");
        params.put("userid", userId);
        params.put("mobile", "");
        params.put("email", to);
        params.put("password", encryptPassword);

        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac",hmac);
        buildEncodedUrl("/v4/users/request_edit_security_prop", requestParams);
        String url = buildFullUrl("/v4/users/request_edit_security_prop");
        httpClient.post(url, requestParams, callback);
    }

    public void requestMobileSmsCode(String mobile, String clientCode, ResponseCallback callback) {
        // Nulls become "" so neither the map nor the signed fields hold null; for example, a null
        // clientCode is sent as client_code="".
        mobile = mobile == null ? "" : mobile;
        clientCode = clientCode == null ? "" : clientCode;
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("mobile", mobile);
        params.put("client_code", clientCode);

        // Unlike the SMS branch of requestResetPasswordByType, this request is signed with apiKey
        // and apiSecret rather than the mobile and client code.
        String signKey = apiKey + '&' + apiSecret;
        String hmac = signParams(params, signKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("hmac", hmac);

        String url = buildFullUrl("/v4/users/mobile/sms_validation_code");
        httpClient.get(url, requestParams, callback);

        logRequestUrl("/v4/users/mobile/sms_validation_code", requestParams);
    }

}
