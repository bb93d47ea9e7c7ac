package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dorvania.yicamera.view.BannerView;
import com.syvolin.cloud.newCloud.activity.ChinaPurchaseActivity;
import com.dorvania.yicamera.Cameras;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SceneSettingActivity;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.devicelist.DeviceListViewModel;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.callback.CloudApi;
import com.syvolin.base.adapter.BaseAdapter2;
import com.syvolin.cloud.newCloud.fragment.CloudVideoJobsTest;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import com.syvolin.base.util.PreferenceManager;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home Cameras tab lists the account's devices, each as its own model, and a tap opens a camera; an offline one;
 * the Away scene's set of cameras, which Away then arms (the finished disc fading in); a promotion banner on home;
 * the latest warning's details, and from there the camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {

    /** The position of the first row of this view type (4 a camera, 5 a kit) in the home list, or -1. */
    public static int row(RecyclerView list, int viewType) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == viewType) {
                return i;
            }
        }
        return -1;
    }

    /** Opens home with the account's cameras listed and taps the first camera. */
    public static MainActivity tapFirstCamera() {
        return tapFirst(4);
    }

    /** Opens home with the account's devices listed and touches the first row of this view type, swiped into sight
     * (on a phone-sized screen: the caller runs at w393dp-h851dp). */
    public static MainActivity tapFirst(int viewType) {
        // with notifications granted home asks for none, so the screen the row starts is the next one started
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = home();
        RecyclerView list = main.findViewById(R.id.rvDeviceList);
        View row = shownRow(list, viewType);
        shadowOf(main).clearNextStartedActivities();
        Screens.scrollToAndTouch(row);
        return main;
    }

    /** Opens home and waits for its device-list answer to land in full: the list is redrawn once the cameras' online
     * check is done (it signals true) and once the requests that follow the list are (any other signal), and a redraw
     * between a finger's down and up drops the touch. */
    private static MainActivity home() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).create();
        Set<Boolean> redrawn = ConcurrentHashMap.newKeySet();
        new ViewModelProvider(home.get()).get(DeviceListViewModel.class).getLoadDoneSubject()
                .subscribe(v -> redrawn.add(v instanceof Boolean));
        home.start().postCreate(null).resume().visible().topActivityResumed(true);
        SignedIn.until(() -> redrawn.size() == 2);
        return home.get();
    }

    /** The first row of this view type, once laid out and the list's loading header (which takes every touch) has gone. */
    static View shownRow(RecyclerView list, int viewType) {
        View header = ((ViewGroup) list.getParent()).getChildAt(0);
        SignedIn.until(() -> row(list, viewType) >= 0 && list.findViewHolderForAdapterPosition(row(list, viewType)) != null
                && header.getBottom() <= 0);
        return list.findViewHolderForAdapterPosition(row(list, viewType)).itemView;
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void theBoundDevicesAreListedAsTheirModelsAndACameraOpens() {
        SignedIn.user();
        String[] models = {"yunyi.camera.v1", "yunyi.camera.htwo1", "d201", "y501c", "n10"};
        for (int i = 0; i < models.length; i++) {
            Cameras.bind("TNPUSAQ-22222" + i + "-ABCDE", "did22222" + i, models[i]);
        }
        MainActivity main = home();
        RecyclerView list = main.findViewById(R.id.rvDeviceList);
        BaseAdapter2 adapter = (BaseAdapter2) list.getAdapter();
        SignedIn.until(() -> row(list, 5) >= 0);
        // Each device is listed as the model of the product type the cloud reports: the cameras, and the gateway
        // among the kits.
        Set<String> cameras = new TreeSet<>();
        Set<String> kits = new TreeSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            if (type == 4 || type == 5) {
                (type == 4 ? cameras : kits).add(((DeviceInfo) adapter.getItemData(i)).deviceModel);
            }
        }
        assertEquals(new TreeSet<>(List.of("yunyi.camera.v1", "yunyi.camera.htwo1", "d201", "y501c")), cameras);
        assertEquals(Set.of("n10"), kits);

        Screens.touch(shownRow(list, 4));
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dorvania.yicamera.activity.camera.PlayerActivity", player.getComponent().getClassName());
        assertEquals(((DeviceInfo) adapter.getItemData(row(list, 4))).uid, player.getStringExtra("uid"));
    }

    /** Each load of the list is written to the phone's database; the writes hand their io threads back. */
    @Test
    public void reloadingTheListKeepsNoIoThreads() throws Exception {
        SignedIn.user();
        Cameras.bind("TNPUSAQ-888888-ABCDE", "did888888", "yunyi.camera.v1");
        long before = ioThreads();
        for (int i = 0; i < 20; i++) {
            com.syvolin.cloud.Cameras.first(DeviceManager.getInstance().getMyDeviceList());
        }
        assertTrue(ioThreads() - before < 10);
    }

    private static long ioThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("RxCachedThreadScheduler")).count();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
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
    @Config(qualifiers = "w393dp-h851dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the scene dialog's finished disc is drawn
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

        // The camera is removed from the account on another phone; back on home with the cameras picked, Away arms
        // them (the scene dialog switches the cloud's scene), and the camera's push setting is refused.
        UserInfo user = UserManager.getInstance().getUserInfo();
        AtomicReference<JSONObject> removed = new AtomicReference<>();
        CloudApi.deleteDevice(user.getUserName(), "", "did444444", user.loadToken(), user.getTokenSecret())
                .subscribe(removed::set);
        SignedIn.until(() -> removed.get() != null);
        shadowOf(main).receiveResult(toScene, Activity.RESULT_OK, null);
        SignedIn.until(() -> PreferenceManager.getInstance().getInt("DEVICE_STATE_SCENE", -1) == SceneDialogFragment.MODE_ARM);
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());
        SceneDialogFragment dialog = CloudVideoJobsTest.shown(main.getSupportFragmentManager(), SceneDialogFragment.class);
        SignedIn.until(() -> dialog.requireView().findViewById(R.id.llFail).getVisibility() == View.VISIBLE);
        // The finished disc fades in: drawn as the switch ends, it is still faint over the grey (between the edge and the icon).
        View status = dialog.requireView().findViewById(R.id.ssSceneStatus);
        Bitmap drawn = Bitmap.createBitmap(status.getWidth(), status.getHeight(), Bitmap.Config.ARGB_8888);
        status.draw(new Canvas(drawn));
        assertTrue(Color.red(drawn.getPixel(status.getWidth() / 2, status.getHeight() / 5)) > 150);
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.tvRetry).getVisibility());
    }

    private static BannerView find(View view) {
        if (view instanceof BannerView) {
            return (BannerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BannerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ViewPager pager(BannerView banner) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) banner.getChildAt(i);
            }
        }
        throw new AssertionError("no pager in the banner");
    }

    /** A user with a camera opens home, where the published banner shows; its first page is clicked. */
    private static MainActivity clickFirstBanner(String tnp, String did) {
        SignedIn.user();
        Cameras.bind(tnp, did, "yunyi.camera.v1");
        MainActivity main = tapFirstCamera();
        shadowOf(main).clearNextStartedActivities();
        RecyclerView list = main.findViewById(R.id.rvDeviceList);
        SignedIn.until(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 4000);
            return find(list) != null && pager(find(list)).getChildCount() > 0;
        });
        pager(find(list)).getChildAt(0).performClick();
        return main;
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aPublishedBannerShowsOnHomeAndItsClickOpensThePromotion() {
        int id = TestAntsApplication.cloud.publishBanner("topBanner", 2, "", "https://promo.example/spring");
        try {
            MainActivity main = clickFirstBanner("TNPUSAQ-666666-ABCDE", "did666666");

            Intent promotion = shadowOf(main).getNextStartedActivity();
            assertEquals(ChinaPurchaseActivity.class.getName(), promotion.getComponent().getClassName());
            assertEquals("https://promo.example/spring", promotion.getStringExtra("path"));
            SignedIn.until(() -> TestAntsApplication.cloud.bannerClicks(id) == 1);
        } finally {
            TestAntsApplication.cloud.withdrawBanners();
        }
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aMiniProgramBannerWithAPlainLinkOpensTheLink() {
        int id = TestAntsApplication.cloud.publishBanner("topBanner", 6, "", "https://mp.example/wx_xcx?url=https://promo.example/summer");
        try {
            MainActivity main = clickFirstBanner("TNPUSAQ-666667-ABCDE", "did666667");

            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://promo.example/summer", link.getDataString());
        } finally {
            TestAntsApplication.cloud.withdrawBanners();
        }
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void theWarningDetailsNameTheCameraAndOpenItLive() {
        SignedIn.user();
        Cameras.bind("TNPUSAQ-777777-ABCDE", "did777777", "yunyi.camera.v1");
        TestAntsApplication.cloud.raiseAlert("TNPUSAQ-777777-ABCDE", 1, 1537, "", "");
        MainActivity main = tapFirstCamera();
        shadowOf(main).clearNextStartedActivities();
        DeviceListFragment home = (DeviceListFragment) main.getSupportFragmentManager().findFragmentById(R.id.rlMainContent);
        main.findViewById(R.id.rlSeeDetails).performClick();
        DeviceWarningFragment warning = (DeviceWarningFragment) home.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DeviceWarningFragment).findFirst().get();
        View watchLive = warning.getView().findViewById(R.id.tvWatchLive);
        TextView detail = warning.getView().findViewById(R.id.tvAlertDetail);
        SignedIn.until(() -> detail.getText().toString().trim().length() > 0);
        assertEquals(View.VISIBLE, watchLive.getVisibility());
        watchLive.performClick();

        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dorvania.yicamera.activity.camera.PlayerActivity", player.getComponent().getClassName());
        assertEquals("TNPUSAQ-777777-ABCDE", player.getStringExtra("uid"));
    }
}
