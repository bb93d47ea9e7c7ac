/*
 * Opens the developer URL screen, puts a URL padded with spaces in one field and blanks another,
 * saves, and checks that ServerUrls took the trimmed URL while the blanked field's URL stayed; it
 * then clears ServerUrls.euUrl and calls setProductionEnvironment to show that the saved value
 * comes back from the DEBUG_BASE_EU_URL preference.
 */
package com.dorvania.yicamera.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.util.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The developer screen edits the server base URLs; they apply at once and on the next start. */
@RunWith(RobolectricTestRunner.class)
public class CustomUrlActivityJobTest {
    @Test
    public void savedUrlAppliesNowAndAtTheNextStart() {
        CustomUrlActivity screen = Robolectric.buildActivity(CustomUrlActivity.class).setup().get();
        EditText eu = ((EdittextLayout) screen.findViewById(R.id.et_3)).getEdittext();
        // The field starts with the local server's URL, which TestAntsApplication writes into
        // every server URL preference.
        assertEquals(TestAntsApplication.cloud.url(), eu.getText().toString());
        String moved = TestAntsApplication.cloud.url() + "/eu";
        eu.setText("  " + moved + " ");
        // a cleared field keeps the URL it had
        ((EdittextLayout) screen.findViewById(R.id.et_4)).getEdittext().setText(" ");

        screen.findViewById(R.id.save).performClick();

        assertEquals(moved, ServerUrls.euUrl);
        assertEquals(TestAntsApplication.cloud.url(), ServerUrls.usUrl);
        // Clearing the field first proves the value after setProductionEnvironment is read back
        // from the preferences and not left over in memory.
        ServerUrls.euUrl = "";
        ServerUrls.setProductionEnvironment();
        assertEquals(moved, ServerUrls.euUrl);
        assertEquals(moved, PreferenceManager.getInstance().getString("DEBUG_BASE_EU_URL"));
    }
}
