package com.dorvania.yicamera.activity.camera.setting.alarm;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.base.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Following the official account for a camera's alerts asks the cloud for the account's QR ticket, which
 * the screen hands to WeChat (whose SDK then checks the WeChat app's signing certificate, which no app here has).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAlarmWeixinPublicActivityJobTest {

    @Test
    public void changingTheFollowingAccountFetchesTheCameraQrTicket() {
        String uid = BoundCamera.bind("yunyi.camera.v1").getUid();
        String userId = UserManager.getInstance().getUserInfo().getUserId();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        // Signed, as every installed app is, but not with WeChat's own certificate.
        wechat.signatures = new Signature[]{new Signature("3082")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        CameraAlarmWeixinPublicActivity activity = Robolectric.buildActivity(CameraAlarmWeixinPublicActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        assertNull(TestAntsApplication.cloud.weixinTicket(userId, uid));

        activity.findViewById(R.id.llWeixinPublicChange).performClick();
        SignedIn.until(() -> TestAntsApplication.cloud.weixinTicket(userId, uid) != null);
    }
}
