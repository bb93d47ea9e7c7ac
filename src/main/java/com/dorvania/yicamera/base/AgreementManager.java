/*
 * Manages the user agreement and privacy policy: it fills link text in TextViews, loads the
 * agreement config from the server when the cached copy is unusable, checks whether the server's
 * agreement version is newer than the one the user accepted, and reports the user's consent.
 * ConfigStore's cached UserAgreementConfig is the shared state, and both network paths write the
 * fetched userAgreement back into it before calling back. submitAgreement passes an
 * AgreementSubmitCallback to fetchAgreementConfig, so consent is sent only after a config with a
 * version is at hand. checkAgreementUpdate chains two requests: a config refresh, then a read of
 * the user's recorded agreement event.
 */
package com.dorvania.yicamera.base;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.bean.TextHolder;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config.UserAgreementConfig;
import com.dorvania.yicamera.view.H5LinkMovementMethod;
import com.syvolin.base.http.Response;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

//用户协议 隐私协议管理
public class AgreementManager {
    /**
     * The single shared manager, created on the first getInstance call.
     */
    private static AgreementManager instance;

    /**
     * Lazily creates the instance on the first call and returns that same object on every later
     * call.
     */
    public static AgreementManager getInstance() {
        if (instance == null) {
            instance = new AgreementManager();
        }
        return instance;
    }

    /**
     * 判断newVersion是否大于oldVersion
     * @param newVersion 待比较的版本号，规则为：主版本号.次版本号，是两个非负整数
     * @param oldVersion 当前版本号，和newVersion规则一样
     * @return newVersion大于oldVersion，返回true
     *
     */
    private boolean isNewerVersion(String newVersion, String oldVersion) {
        AntsLog.d("AgreementManager ", "newVersion: "+newVersion+" oldVersion: "+oldVersion);
        // An empty candidate can never be newer, while an empty old version counts any non-empty
        // candidate as newer, even one that is not in major.minor form.
        if (TextUtils.isEmpty(newVersion)) {
            return false;
        }
        if (TextUtils.isEmpty(oldVersion)) {
            return true;
        }

        // Both strings must be exactly two digit groups joined by one dot. Anything else, such as
        // "2.1.0" or "v2.1", skips the comparison and yields false.
        Pattern pattern = Pattern.compile("^\\d+\\.\\d+$");
        Matcher versionMatcher = pattern.matcher(newVersion);
        Matcher oldVersionMatcher = pattern.matcher(oldVersion);
        if (versionMatcher.matches() && oldVersionMatcher.matches()) {
            String[] semanticVersion = newVersion.split("\\.");
            String[] oldSemanticVersion = oldVersion.split("\\.");
            // A digit group too large for an int makes parseInt throw NumberFormatException, and
            // this method does not catch it.
            int major = Integer.parseInt(semanticVersion[0]);
            int minor = Integer.parseInt(semanticVersion[1]);
            int oldMajor = Integer.parseInt(oldSemanticVersion[0]);
            int oldMinor = Integer.parseInt(oldSemanticVersion[1]);
            // The parts are compared as numbers, not as text. "10.0" against "9.9" gives 10 > 9,
            // so it returns true, and "2.1" against "2.0" returns true through the minor check.
            // Equal versions return false.
            if (major > oldMajor) {
                return true;
            }
            if (major == oldMajor && minor > oldMinor) {
                return true;
            }
        }
        return false;
    }

    /**
     * agree is passed through as the consent type of the reported event. The callback gets true on
     * success or an error code on failure.
     */
    public void submitAgreement(int agree, Callback2<Boolean> callback) {
        fetchAgreementConfig(new AgreementSubmitCallback(this, agree, callback));
    }

    public void setLoginAgreement(TextView textView) {
        setAgreementText(textView, R.string.account_login_agreement);
    }

    public void setAgreementText(TextView textView, int textId) {
        UserAgreementConfig adsAlertJson = ConfigStore.getAdsAlertJson();
        // If either URL is missing, the literal words "agreement" and "privacy" are used as the
        // link targets. fetchAgreementConfig treats those same words as a cache that needs a
        // refetch.
        if (TextUtils.isEmpty(adsAlertJson.agreementUrl) || TextUtils.isEmpty(adsAlertJson.privacyUrl)) {
            textView.setText(Html.fromHtml(textView.getContext().getString(textId, "agreement", "privacy")));
        } else {
            textView.setText(Html.fromHtml(textView.getContext().getString(textId, adsAlertJson.agreementUrl, adsAlertJson.privacyUrl)));
        }
        // Html.fromHtml turns the anchors into URLSpans, and this step redraws them without
        // underlines. It must run after setText because it rebuilds the view's current text.
        replaceUrlSpans(textView);
        // Without a movement method, the link spans in a TextView would not respond to taps.
        textView.setMovementMethod(H5LinkMovementMethod.getInstance());
    }

    public void fetchAgreementConfig(ConfigCallback callback) {
        UserAgreementConfig adsAlertJson = ConfigStore.getAdsAlertJson();
        // The server is queried when either URL or the version is empty, or when a URL still holds
        // a placeholder word. Otherwise the cached config is returned with no network call.
        if (TextUtils.isEmpty(adsAlertJson.privacyUrl) || TextUtils.isEmpty(adsAlertJson.agreementUrl) || TextUtils.isEmpty(adsAlertJson.agreementVersion) || "agreement".equals(adsAlertJson.agreementUrl) || "privacy".equals(adsAlertJson.privacyUrl)) {
            // The request sends the user name, the fixed app version string, the dogfood flag as
            // "1" or "0", the country code and the locale.
            com.dorvania.yicamera.callback.CloudApi.queryAppConfig(UserManager.getInstance().getUserInfo().getUserName(), "1.2.8_20240618", RegionManager.isDogfood ? "1" : "0", RegionManager.getCountryCode(), RegionManager.resolveLocale())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<JSONObject>() {
                        @Override
                        public void onSafeResponse(JSONObject result) {
                            AntsLog.D("get config success");
                            // A missing code reads as -1. A response without a data object also
                            // takes the failure branch.
                            int code = result.optInt("code", -1);
                            JSONObject data = result.optJSONObject("data");
                            if (code == Response.getSuccessCode() && data != null) {
                                AppConfig appConfig = new AppConfig(data);
                                // The fresh config is cached before the callback runs. A later
                                // call then skips the request, but only if this config fills every
                                // field checked above.
                                ConfigStore.setAdsAlertJsonString(appConfig.userAgreement);
                                if (callback != null) {
                                    callback.onSuccess(appConfig.userAgreement);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }

                        @Override
                        public void onSafeFailure(OkHttpException e) {
                            AntsLog.D("get config failed " + e.toString());
                            if (callback != null) callback.onFailure();
                        }
                    });

        } else {
            // The cached config goes straight to the callback on the calling thread.
            if (callback != null) callback.onSuccess(adsAlertJson);
        }
    }

    /**
     * Calls back onSuccess with a TextHolder holding the user's recorded agreement version only
     * when the server config's version is newer. Every other outcome, including "no update
     * needed", arrives as onFailure.
     */
    public void checkAgreementUpdate(Callback2<TextHolder> callback) {
        BaseApiClient baseApiClient = new BaseApiClient();
        baseApiClient.fetchAppConfig(UserManager.getInstance().getUserInfo().getUserName(), "1.2.8_20240618", RegionManager.isDogfood ? "1" : "0", RegionManager.getCountryCode(), RegionManager.resolveLocale(), new SessionCallback() {
            @Override
            public void handleFailure(int statusCode, String content) {
                callback.onFailure(statusCode, null);
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject content) {
                int code = content.optInt("code", -1);
                JSONObject data = content.optJSONObject("data");
                if (code == Response.getSuccessCode() && data != null) {
                    AppConfig appConfig = new AppConfig(data);
                    // The config is cached first so that the getAdsAlertJson read inside the
                    // nested callback sees this freshly fetched version.
                    ConfigStore.setAdsAlertJsonString(appConfig.userAgreement);
                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    CloudApi cloudApi = new CloudApi(userInfo.loadToken(), userInfo.getTokenSecret());
                    cloudApi.getAgreementEvent(userInfo.getUserName(), new SessionCallback() {
                        @Override
                        public void handleFailure(int statusCode, String content) {
                            callback.onFailure(statusCode, null);
                        }

                        @Override
                        public void handleSuccess(int statusCode, JSONObject content) {
                            int code = content.optInt("code");
                            if (code == Response.getSuccessCode()) {
                                TextHolder textHolder = new TextHolder();
                                // A missing "code" here reads as 0, unlike the -1 default used for
                                // the config response.
                                int type = content.optInt("type");
                                textHolder.value = content.optString("agreement_version");
                                long event_time = content.optLong("event_time");
                                UserAgreementConfig adsAlertJson = ConfigStore.getAdsAlertJson();
                                // The server config version is the candidate and the user's
                                // recorded version is the baseline. If the user has no recorded
                                // version (empty string), any non-empty config version counts as
                                // newer.
                                if (isNewerVersion(adsAlertJson.agreementVersion, textHolder.value)) {
                                    callback.onSuccess(code, textHolder);
                                } else {
                                    // An up-to-date user is reported through onFailure with the
                                    // HTTP status, so callers cannot tell this case from a
                                    // transport error by method alone.
                                    callback.onFailure(statusCode, null);
                                }
                            } else {
                                callback.onFailure(code, null);
                            }
                        }
                    });
                } else {
                    callback.onFailure(statusCode, null);
                }
            }
        });
    }

    /**
     * Receives the outcome of fetchAgreementConfig: exactly one of the two methods per call, and
     * only when a non-null callback was given.
     */
    public interface ConfigCallback {
        void onSuccess(UserAgreementConfig userAgreementConfig);

        void onFailure();
    }

    /**
     * Copies the view's text into a SpannableString and swaps each URLSpan for one with the same
     * URL and the same start and end. Then it writes the text back.
     */
    public void replaceUrlSpans(TextView textView) {
        Spannable text = new SpannableString(textView.getText());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            URLSpanNoUnderline noUnderlineSpan = new URLSpanNoUnderline(span.getURL());
            text.setSpan(noUnderlineSpan, start, end, 0);
        }
        textView.setText(text);
    }

    /**
     * Only the drawing changes, with the underline turned off after the default link styling.
     * Click handling is inherited from URLSpan.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
