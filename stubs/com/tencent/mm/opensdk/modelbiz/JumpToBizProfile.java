/*
 * Stand-in for the WeChat OpenSDK request that opens an official account's profile
 * (JumpToBizProfile.Req). The served SDK (wechat-sdk-android-without-mta 6.6.4) no longer has it;
 * the camera settings hand it to IWXAPI.sendReq with the account id, the QR ticket and the
 * profile type. Written from those callers: the fields they set and what sendReq reads.
 */
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class JumpToBizProfile {
    /** Request type number the request reports to the SDK. */
    public static final int TYPE = 7;

    private JumpToBizProfile() {
    }

    public static class Req extends BaseReq {
        public String toUserName;
        public String extMsg;
        public int profileType;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public boolean checkArgs() {
            return !TextUtils.isEmpty(toUserName);
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("toUserName", toUserName);
            bundle.putString("extMsg", extMsg);
            bundle.putInt("profileType", profileType);
        }
    }
}
