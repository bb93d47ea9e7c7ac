/*
 * Checks that a Scene survives Java serialization with its alarm settings and its AuthedJSONArray:
 * the scene is filled, written through an ObjectOutputStream into memory, read back, and only the
 * read copy is asserted on.
 */
package com.dorvania.yicamera.mihome;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SceneTest {

    @Test
    public void aSerializedSceneKeepsItsSettingAndAuthedList() throws Exception {
        Scene scene = new Scene();
        // The string arguments come back as numbers. The first, "1", is read as enableAlarm 1, and
        // the fifth, "19", is read as alarmEndHour 19.
        scene.setAlarmSettings("1", "", "7", "30", "19", "0");
        scene.authed = new AuthedJSONArray("[\"cam1\"]");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(scene);
        // The assertions look only at the deserialized object, so a field that serialization
        // dropped would fail them.
        Scene read = (Scene) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(1, read.getAlarmSettings().enableAlarm);
        assertEquals(19, read.getAlarmSettings().alarmEndHour);
        assertEquals("cam1", read.authed.optString(0));
    }
}
