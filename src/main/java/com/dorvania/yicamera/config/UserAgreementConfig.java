/*
 * Holds the agreement URL, agreement version and privacy URL, which parseJson fills from a
 * JSONObject or JSON string; optString turns each missing key into an empty string.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAgreementConfig extends JsonConfig {
    public String agreementUrl;

    public String agreementVersion;

    public String privacyUrl;

    public UserAgreementConfig(JSONObject json) {
        super(json);
    }

    public UserAgreementConfig(String json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        agreementUrl = json.optString("userAgreementUrl");
        agreementVersion = json.optString("userAgreementVersion");
        privacyUrl = json.optString("userPrivacyUrl");
    }
}
