/*
 * Checks the country-pick round trip under Robolectric. The area screen starts
 * CountrySelectActivity. The test scrolls that list until a row reading Germany is shown and
 * clicks it. The pick sets the region server to "EU" and a RESULT_OK. The result is handed back to
 * the area screen by hand, its label then shows Germany, and Continue starts the international
 * sign-in screen.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.CountrySelectActivity;
import com.dorvania.yicamera.config.RegionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Pick a country before signing in, then continue to the sign-in screen of its region. */
@RunWith(RobolectricTestRunner.class)
public class LoginAreaSelectActivityJobTest {
    @Test
    public void pickGermanyThenContinue() {
        LoginAreaSelectActivity area = Robolectric.buildActivity(LoginAreaSelectActivity.class).setup().get();
        area.findViewById(R.id.llAreaSelect).performClick();
        Intent pick = shadowOf(area).getNextStartedActivity();
        assertEquals(CountrySelectActivity.class.getName(), pick.getComponent().getClassName());

        ActivityController<CountrySelectActivity> picker = Robolectric.buildActivity(CountrySelectActivity.class, pick).setup();
        RecyclerView list = picker.get().findViewById(R.id.recyclerView);
        boolean picked = false;
        // Holders exist only for rows near the visible part of the list. Each position is
        // therefore scrolled to and the looper idled before its holder is looked up; a null holder
        // or name is skipped. The loop stops after the first match.
        for (int i = 0; i < list.getAdapter().getItemCount() && !picked; i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView name = holder == null ? null : holder.itemView.findViewById(R.id.tvCountry);
            if (name != null && "Germany".contentEquals(name.getText())) {
                holder.itemView.performClick();
                picked = true;
            }
        }
        // The region changes when the row is picked, before the area screen receives any result.
        assertEquals("EU", RegionManager.getServer());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());

        // The result intent carries no extras, so the label shown comes from what the pick stored.
        shadowOf(area).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("Germany", ((TextView) area.findViewById(R.id.tvCurrentSelectArea)).getText().toString());
        area.findViewById(R.id.btnAreaSelectContinue).performClick();
        assertEquals(LoginPlatformInternationalActivity.class.getName(),
                shadowOf(area).getNextStartedActivity().getComponent().getClassName());
    }
}
