/*
 * Exercises PreferenceManager, which is set up by the static init with the Robolectric application
 * and then reached through getInstance. The tests cover round trips of string, boolean, int and
 * long values, and the defaults given for absent keys. They also check that remove is kept in
 * storage: after a fresh init, the new instance still sees the kept key and no longer sees the
 * removed one.
 */
package com.syvolin.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceManagerTest {

    private PreferenceManager prefs;

    @Before
    public void setUp() {
        // Runs before every test, so each test reads through an instance from a fresh init.
        PreferenceManager.init(RuntimeEnvironment.getApplication(), 1);
        prefs = PreferenceManager.getInstance();
    }

    @Test
    public void eachTypeReadsBackWhatWasStored() {
        prefs.putString("name", "camera");
        prefs.putBoolean("on", true);
        prefs.putInt("count", 7);
        prefs.putLong("time", 1234567890123L);

        assertEquals("camera", prefs.getString("name"));
        assertTrue(prefs.getBoolean("on"));
        assertEquals(7, prefs.getInt("count", 0));
        assertEquals(1234567890123L, prefs.getLong("time"));
    }

    @Test
    public void missingKeysGiveTheDefaults() {
        // For an absent key, getString gives "" unless a default is passed, getBoolean gives
        // false, getIntValue gives 0 and getLong gives 0L, while getInt returns whatever default
        // it is given.
        assertEquals("", prefs.getString("absent"));
        assertEquals("1", prefs.getString("absent", "1"));
        assertFalse(prefs.getBoolean("absent"));
        assertEquals(-1, prefs.getInt("absent", -1));
        assertEquals(0, prefs.getIntValue("absent"));
        assertEquals(0L, prefs.getLong("absent"));
    }

    @Test
    public void removeForgetsTheValueAndSurvivesANewInit() {
        prefs.putString("kept", "yes");
        prefs.putString("dropped", "no");
        prefs.remove("dropped");

        // Calling init again before reading checks that the stored value and the removal both
        // outlast re-initialisation.
        PreferenceManager.init(RuntimeEnvironment.getApplication(), 1);
        PreferenceManager again = PreferenceManager.getInstance();
        assertEquals("yes", again.getString("kept"));
        assertEquals("", again.getString("dropped"));
    }
}
