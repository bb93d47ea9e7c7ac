/*
 * Checks three rules the app's start rests on, each run under Robolectric with the application it
 * builds: entries in the old "profile" shared preferences file are copied into PreferenceManager
 * and the old file is left empty, ServerUrls.buildUrl puts a path behind the base URL of the
 * chosen country's server, and AlertManager.retireOutOfDate deletes alert cache folders more than
 * a week old and folders whose names are not dates.
 */
package com.dorvania.yicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.gson.LocaleInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.db.AlertManager;
import com.syvolin.base.util.PreferenceManager;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the start rests on: the legacy preferences' migration, the server each region takes, the alert cache's retirement. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    @Test
    public void legacyProfileEntriesMoveIntoThePreferencesAndTheOldFileEmpties() throws Exception {
        // The cast holds because the running application is TestAntsApplication, which extends
        // AntsApplication.
        AntsApplication app = (AntsApplication) RuntimeEnvironment.getApplication();
        // commit writes at once, so the migration below reads all three values; a string, an int
        // and a boolean cover each value type the asserts check.
        app.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("LoginSelectedCountry", "DE").putInt("GUIDE_VERSION", 5).putBoolean("MUTI_COUNTRY", true).commit();
        // migratePreferences is private, so it is reached by reflection and invoked on this
        // application; a renamed method makes getDeclaredMethod throw and the test fail.
        Method migrate = AntsApplication.class.getDeclaredMethod("migratePreferences");
        migrate.setAccessible(true);
        migrate.invoke(app);

        assertEquals("DE", PreferenceManager.getInstance().getString("LoginSelectedCountry", ""));
        assertEquals(5, PreferenceManager.getInstance().getInt("GUIDE_VERSION", 0));
        assertTrue(PreferenceManager.getInstance().getBoolean("MUTI_COUNTRY", false));
        assertTrue(app.getSharedPreferences("profile", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void eachRegionBuildsUrlsOnItsOwnServer() {
        // Each region's base gets a short distinct host, so the built URL shows at a glance which
        // base was taken.
        ServerUrls.globalUrl = "http://cn";
        ServerUrls.usUrl = "http://us";
        ServerUrls.euUrl = "http://eu";
        ServerUrls.sgUrl = "http://sg";
        String[][] cases = {{"CN", "http://cn/v4/x"}, {"US", "http://us/v4/x"}, {"DE", "http://eu/v4/x"}, {"SG", "http://sg/v4/x"}};
        for (String[] c : cases) {
            // If no country in the list has the code, changeCountry is not called and the region
            // of the previous case stays, so the assert below fails.
            for (LocaleInfo country : RegionManager.countries) {
                if (c[0].equals(country.code)) {
                    RegionManager.changeCountry(country);
                }
            }
            // The country code is the assert's message, naming the case that failed.
            assertEquals(c[0], c[1], ServerUrls.buildUrl("/v4/x"));
        }
    }

    @Test
    public void retiringKeepsThisWeeksAlertFoldersOnly() {
        Context context = RuntimeEnvironment.getApplication();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        File root = new File(AlertInfo.getCacheRoot(context));
        File today = new File(root, day.format(new Date()));
        // Eight days back lies outside the week kept, so this folder must go.
        File old = new File(root, day.format(new Date(System.currentTimeMillis() - 8 * 86_400_000L)));
        File stray = new File(root, "not-a-date");
        // mkdirs answers false for a folder that already exists, so this also requires all three
        // folders to be new.
        assertTrue(today.mkdirs() && old.mkdirs() && stray.mkdirs());

        AlertManager.getInstance().retireOutOfDate(context);

        assertTrue(today.exists());
        assertFalse(old.exists());
        assertFalse(stray.exists());
    }
}
