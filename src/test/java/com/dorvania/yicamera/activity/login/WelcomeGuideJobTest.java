package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J19: the first-run guide pages through its pages, and dragging past the last one opens home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeGuideJobTest {

    @Test
    public void draggingPastTheLastPageOpensHome() {
        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-40);
        pager.endFakeDrag();

        assertEquals(MainActivity.class.getName(), Screens.next(guide));
        assertTrue(guide.isFinishing());
    }
}
