package com.syvolin.babycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J101: buying the baby service with no baby camera on the account stops at the "no baby camera" dialog; with a
 * baby camera bound and no service yet, home offers the service.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyServiceIntroductionActivityJobTest {

    @Test
    public void buyWithoutBabyCameraShowsTheNoDeviceDialogAndABabyCameraBringsTheOffer() throws Exception {
        SignedIn.user();
        BabyServiceIntroductionActivity activity =
                Robolectric.buildActivity(BabyServiceIntroductionActivity.class).setup().get();
        activity.findViewById(R.id.tvBuyBaby).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(!dialog.isShowing());

        BoundCamera.bind("y501c");
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(com.dorvania.yicamera.R.id.rvDeviceList);
        SignedIn.until(() -> com.dorvania.yicamera.fragment.DeviceListJobsTest.row(list, 4) >= 0);
        Thread.sleep(2000); SignedIn.until(() -> true);
        main.findViewById(com.dorvania.yicamera.R.id.rlArmed).performClick();
        SignedIn.until(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivityForResult() != null);
        Thread.sleep(2000); SignedIn.until(() -> true);
        home.pause().resume();
        View offer = main.findViewById(com.dorvania.yicamera.R.id.baby_service_activate_remind);
        for (int k = 0; k < 20; k++) { SignedIn.until(() -> true); Thread.sleep(300);
          com.syvolin.cloud.newCloud.download.CloudManager cm = com.syvolin.cloud.newCloud.download.CloudManager.getInstance();
          String uid = com.dorvania.yicamera.db.DeviceManager.getDeviceManager().getNormalDevices().isEmpty() ? "-" : com.dorvania.yicamera.db.DeviceManager.getDeviceManager().getNormalDevices().get(0).uid;
          BabyServiceStatus st = BabyInfoManager.instance().getBabyServiceStatus();
          System.out.println("DBG cur=" + cm.getCurrentService() + " e911=" + com.syvolin.cloud.e911.E911Manager.instance.needsE911Activation() + " force=" + cm.getForceInfo()
            + " free=" + (cm.getFreeCloudInfo(uid) == null ? null : cm.getFreeCloudInfo(uid).shouldActive()) + " status=" + (st == null ? null : st.getSubscribeStatus() + "/" + st.getUids()) + " baby=" + com.dorvania.yicamera.db.DeviceManager.getDeviceManager().getDeviceByUid(uid).isBabyCamSupported() + " vis=" + offer.getVisibility()); }
        SignedIn.until(() -> offer.getVisibility() == View.VISIBLE);
    }
}
