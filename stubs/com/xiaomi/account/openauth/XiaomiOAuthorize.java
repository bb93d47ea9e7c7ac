// Stand-in for the Xiaomi account OAuth SDK's XiaomiOAuthorize (no registry serves the SDK), with
// the Xiaomi account service on this device. It signs no one in by itself: until a test picks the
// account that answers the sign-in page (setSignInAnswer), every authorization ends as cancelled by
// the user. An authorization issues an access token and MAC key for that account; the open API
// "/user/profile" answers for a token that it issued and refuses any other.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class XiaomiOAuthorize {
    private static final String MAC_ALGORITHM = "HmacSHA1";
    private static final String EXPIRES_IN = "7776000";

    /** The account that answers the sign-in page; null: the user leaves it. */
    private static JSONObject signInAnswer;
    /** access token -> the account's profile, for the tokens issued here */
    private static final Map<String, JSONObject> issued = new HashMap<>();

    private long appId;
    private String redirectUrl;

    /** The account the next sign-in page is answered with (its user id, nickname, 320px icon); null clears it. */
    public static synchronized void setSignInAnswer(String userId, String nickname, String iconUrl) {
        if (userId == null) {
            signInAnswer = null;
            return;
        }
        try {
            signInAnswer = new JSONObject().put("userId", userId).put("miliaoNick", nickname)
                    .put("miliaoIcon_320", iconUrl);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        final String redirect = redirectUrl;
        return new XiaomiOAuthFuture<XiaomiOAuthResults>() {
            @Override
            public XiaomiOAuthResults getResult() throws OperationCanceledException, XMAuthericationException {
                if (redirect == null || redirect.isEmpty()) {
                    throw new XMAuthericationException("redirect url missing");
                }
                synchronized (XiaomiOAuthorize.class) {
                    if (signInAnswer == null) {
                        throw new OperationCanceledException("sign-in cancelled");
                    }
                    String token = UUID.randomUUID().toString().replace("-", "");
                    String macKey = UUID.randomUUID().toString().replace("-", "");
                    issued.put(token, signInAnswer);
                    return new XiaomiOAuthResults(token, EXPIRES_IN, macKey, MAC_ALGORITHM);
                }
            }
        };
    }

    public XiaomiOAuthFuture<String> callOpenApi(Context context, final long clientId, final String path,
                                                 final String accessToken, final String macKey, final String macAlgorithm) {
        return new XiaomiOAuthFuture<String>() {
            @Override
            public String getResult() throws XMAuthericationException {
                JSONObject profile;
                synchronized (XiaomiOAuthorize.class) {
                    profile = issued.get(accessToken);
                }
                if (profile == null || macKey == null || macAlgorithm == null) {
                    throw new XMAuthericationException("invalid access token");
                }
                try {
                    if (!"/user/profile".equals(path)) {
                        return new JSONObject().put("code", 404).put("description", "no such api: " + path).toString();
                    }
                    return new JSONObject().put("code", 0).put("data", new JSONObject(profile.toString())).toString();
                } catch (JSONException e) {
                    throw new XMAuthericationException(e.toString());
                }
            }
        };
    }
}
