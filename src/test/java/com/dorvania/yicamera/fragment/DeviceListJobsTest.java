package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvania.yicamera.Cameras;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SceneSettingActivity;
import com.dorvania.yicamera.callback.CloudApi;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: the home Cameras tab lists the account's cameras, and a tap opens the camera; J24: an offline one;
 * J26: the Away scene's set of cameras. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {

    static int cameraRow(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 4) {
                return i;
            }
        }
        return -1;
    }

    /** Opens home with the account's cameras listed and taps the first camera. */
    static MainActivity tapFirstCamera() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rvDeviceList);
        SignedIn.until(() -> cameraRow(list) >= 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(cameraRow(list)).itemView.performClick();
        return main;
    }

    @Test
    public void theBoundCameraIsListedAndOpens() {
        SignedIn.user();
        Cameras.bind("TNPUSAQ-222222-ABCDE", "did222222", "yunyi.camera.v1");
        MainActivity main = tapFirstCamera();

        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dorvania.yicamera.activity.camera.PlayerActivity", player.getComponent().getClassName());
        assertEquals("TNPUSAQ-222222-ABCDE", player.getStringExtra("uid"));
    }

    @Test
    public void anOfflineCameraOffersItsSettingsInstead() {
        SignedIn.user();
        Cameras.bind("TNPUSAQ-333333-ABCDE", "did333333", "yunyi.camera.v1");
        TestAntsApplication.cloud.setOnline("TNPUSAQ-333333-ABCDE", false);
        MainActivity main = tapFirstCamera();
        Screens.tapInDialog(main, com.syvolin.base.R.id.btnAntsDialogLeft);

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("TNPUSAQ-333333-ABCDE", settings.getStringExtra("uid"));
        assertTrue(settings.getBooleanExtra("fromOfflineDialog", false));
    }

    @Test
    public void armingForTheFirstTimeSetsTheSceneCameras() {
        SignedIn.user();
        Cameras.bind("TNPUSAQ-444444-ABCDE", "did444444", "yunyi.camera.v1");
        MainActivity main = tapFirstCamera();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.rlArmed).performClick();
        SignedIn.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent toScene = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SceneSettingActivity.class.getName(), toScene.getComponent().getClassName());

        SceneSettingActivity scene = Robolectric.buildActivity(SceneSettingActivity.class, toScene).setup().get();
        scene.findViewById(R.id.tvSelect).performClick();
        scene.findViewById(R.id.tvConfirm).performClick();
        SignedIn.until(scene::isFinishing);

        AtomicReference<JSONObject> set = new AtomicReference<>();
        CloudApi.querySceneDevices().subscribe(set::set);
        SignedIn.until(() -> set.get() != null);
        assertEquals("TNPUSAQ-444444-ABCDE", set.get().optJSONObject("data").optString("uids"));
    }
}
