/*
 * Checks that two alerts raised in the test cloud for a bound camera appear in the player screen's
 * alarm tab, each with its kind's label. The main screen is started first, and the test waits
 * until AlertManager holds the synced alert text. Only then does it open PlayerActivity for the
 * camera's uid and switch tabs. The list and count helpers look up the PlayerMessageFragment's
 * pinned list on every call, because the fragment and its view appear only after the tab is
 * chosen.
 */
package com.dorvania.yicamera.activity.camera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.fragment.PlayerMessageFragment;
import com.dorvania.yicamera.view.TabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraDevice;

/** After the main screen synced the alerts, the player's alarm tab lists the ones its camera raised
 * (under one day's header), each labelled with its kind. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMessageJobTest {

    @Test
    public void theAlarmTabListsTheCamerasAlerts() {
        CameraDevice camera = BoundCamera.bind("h20");
        // The two alerts differ only in the third argument, and the final assertion expects two
        // distinct kind labels from them.
        TestAntsApplication.cloud.raiseAlert(camera.getUid(), 0, 1, "", "");
        TestAntsApplication.cloud.raiseAlert(camera.getUid(), 0, 2, "", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The query returns one entry for both alerts; waiting on it makes the player open with
        // the alerts already synced.
        SignedIn.until(() -> AlertManager.getInstance().getAlertTexts(List.of(camera.getUid()), List.of(-1)).size() == 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("uid", camera.getUid());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TabLayout tabs = player.findViewById(com.syvolin.cloud.R.id.tabLayout);
        tabs.getTabButton(2).performClick();
        // 3 is the two alert rows plus the one day header the class comment describes.
        SignedIn.until(() -> count(player) == 3);
        assertEquals(3, count(player));
        ListView list = list(player);
        java.util.Set<String> labels = new java.util.HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The header row has no messageItemSmg view, so the null check skips it. Labels go
            // into a set, so two alerts with the same kind would collapse and fail the equality
            // below.
            android.widget.TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.messageItemSmg);
            if (label != null) {
                labels.add(label.getText().toString());
            }
        }
        assertEquals(java.util.Set.of(player.getString(R.string.alert_kind_motion), player.getString(R.string.alert_kind_human)), labels);
    }

    private static ListView list(PlayerActivity player) {
        PlayerMessageFragment messages = (PlayerMessageFragment) player.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlayerMessageFragment).findFirst().orElse(null);
        // Null until the fragment exists and its view has been created.
        return messages == null || messages.getView() == null ? null : messages.getView().findViewById(R.id.pinnedListView);
    }

    private static int count(PlayerActivity player) {
        ListView list = list(player);
        // -1 means the list is not built yet, which is different from an empty list (0); either
        // way the wait above keeps polling.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }
}
