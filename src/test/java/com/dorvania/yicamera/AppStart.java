/*
 * start reads the manifest once to load its two named classes, then runs the nested Screens class
 * as its own JUnit run, where the Robolectric runner builds the application. Screens launches the
 * launcher activity, waits for the screen to start another activity, prints and saves that screen,
 * and repeats with the new intent. The chain stops when no activity is started in time or when
 * MAX_SCREENS is reached. manifestNames is shared by both steps, so they always agree on the
 * launcher activity.
 */
package com.dorvania.yicamera;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start command (README): the host's part of a phone under Robolectric. It creates the Application that the
 * manifest names, launches the manifest's MAIN/LAUNCHER activity, follows each activity that it starts, prints each
 * screen's activity class and visible texts and saves a PNG of each screen under target/screens/.
 * Not part of `mvn test`: run with `mvn test -Dtest=AppStart`.
 */
public class AppStart {
    /**
     * The path is relative to the working directory the tests run in.
     */
    static final String MANIFEST = "src/main/AndroidManifest.xml";
    /**
     * This caps the chain even when each screen keeps starting another.
     */
    static final int MAX_SCREENS = 12;
    /**
     * Waited out in 250 ms steps, so each screen gets up to 40 rounds.
     */
    static final Duration WAIT_PER_SCREEN = Duration.ofSeconds(10);

    @Test
    public void start() throws Exception {
        String[] names = manifestNames();
        for (String name : names) {
            try {
                // Loading both classes here turns an unloadable name into a plain failure message
                // before Robolectric starts.
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                fail(name + " named by the manifest is not built yet (see excluded-sources.txt): the app can't start");
            }
        }
        // The nested class runs through JUnitCore so that its own RunWith and GraphicsMode
        // annotations apply; its failures are printed as traces because this outer test only sees
        // the overall result.
        Result result = JUnitCore.runClasses(Screens.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        assertTrue("the start failed", result.wasSuccessful());
    }

    /** The application class and the launcher activity that the manifest names. */
    static String[] manifestNames() throws Exception {
        // The parser is not namespace-aware by default, so attributes are read by their literal
        // qualified name "android:name".
        Element app = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(MANIFEST))
                .getElementsByTagName("application").item(0);
        NodeList activities = app.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                // The first activity with a LAUNCHER category wins; the MAIN action is not
                // checked.
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    return new String[] {app.getAttribute("android:name"), activity.getAttribute("android:name")};
                }
            }
        }
        throw new IllegalStateException("no MAIN/LAUNCHER activity in " + MANIFEST);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screens {
        @Test
        public void followScreens() throws Exception {
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), manifestNames()[1]);
            File dir = new File("target/screens");
            dir.mkdirs();
            for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
                // The class comes from the intent that the previous screen started; asSubclass
                // throws if it is not an Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup drives the activity through create, start, resume and visible before the
                // wait.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Waiting happens before printing, so the texts and the picture show the screen as
                // it was when it started the next one or when the wait ran out.
                intent = waitForNext(activity);
                System.out.println("Screen " + n + ": " + type.getName());
                View root = activity.getWindow().getDecorView();
                for (String text : visibleTexts(root, new ArrayList<>())) System.out.println("  " + text);
                save(root, new File(dir, String.format("%02d-%s.png", n, type.getSimpleName())));
            }
        }

        /** Lets the screen run (its main-thread messages and background threads) until it starts another one. */
        static Intent waitForNext(Activity activity) throws InterruptedException {
            for (long waited = 0; waited < WAIT_PER_SCREEN.toMillis(); waited += 250) {
                // idleFor advances the paused main looper's clock by 250 ms and runs the messages
                // that come due; the sleep below lets real background threads progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Activities started from the application context are recorded on the
                // application's shadow, not the activity's.
                if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // An intent with no component is taken off the queue but not followed.
                if (next != null && next.getComponent() != null) return next;
                Thread.sleep(50);
            }
            // null ends the loop in followScreens.
            return null;
        }

        static List<String> visibleTexts(View view, List<String> out) {
            // isShown is false when this view or any ancestor is hidden or detached, so whole
            // hidden subtrees are skipped.
            if (!view.isShown()) return out;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
            return out;
        }

        static void save(View root, File file) throws Exception {
            // A root that was never laid out has no size; it is skipped because createBitmap
            // rejects zero dimensions.
            if (root.getWidth() == 0 || root.getHeight() == 0) return;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // GraphicsMode NATIVE makes this draw real pixels into the bitmap.
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + file);
        }
    }
}
