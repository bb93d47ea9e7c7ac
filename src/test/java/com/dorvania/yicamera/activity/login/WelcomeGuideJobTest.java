/*
 * Robolectric tests drive the first-run guide and the welcome video screens to their hand-off to
 * home. The guide test jumps to the last of its three pages and fakes a leftward drag. The video
 * test waits for playback to start and for the screen to finish. Each then checks which screen was
 * started next, and the video test also checks the guide version stored in preferences.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.media.IjkVideoView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first-run guide pages through its pages, and dragging past the last one opens home; the welcome video
 * plays the app's welcome.mp4 through and then opens home.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeGuideJobTest {

    @Test
    public void draggingPastTheLastPageOpensHome() {
        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last page because the adapter holds three. Jumping there without
        // animation puts the pager on that page at once, so the drag that follows goes past its
        // end.
        pager.setCurrentItem(2, false);
        pager.beginFakeDrag();
        // A negative offset moves the content left, toward a page after the last one.
        pager.fakeDragBy(-40);
        pager.endFakeDrag();

        assertEquals(MainActivity.class.getName(), Screens.next(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void welcomeVideoPlaysThroughToHome() {
        WelcomeVideoActivity video = Robolectric.buildActivity(WelcomeVideoActivity.class).setup().get();
        IjkVideoView view = video.findViewById(R.id.ijkVideoView);
        SignedIn.until(view::isPlaying);
        SignedIn.until(video::isFinishing);
        assertEquals(MainActivity.class.getName(), Screens.next(video));
        // If nothing was stored, getInt returns the default 0, so this passes only if finishing
        // the video wrote the guide version.
        assertEquals(6, PreferenceManager.getInstance().getInt("GUIDE_VERSION", 0));
    }
}
