/*
 * A Robolectric test that builds MessageWarningToneActivity, a SimpleBarRootActivity subclass,
 * with a plain Application instead of the app's own. It checks the bar title text, that the
 * subclass's rows sit inside the root layout below the bar, and which tone is ticked when no tone
 * name is given.
 */
package com.syvolin.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.user.MessageWarningToneActivity;
import com.syvolin.base.view.LabelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A SimpleBarRootActivity subclass (MessageWarningToneActivity) shows its title in the bar and its layout under it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleBarRootActivityTest {

    @Test
    public void subclassShowsTitleAndContentUnderTheBar() {
        // The intent names no tone, which is the case the tick checks below rely on.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MessageWarningToneActivity.class);
        ActivityController<MessageWarningToneActivity> controller =
                Robolectric.buildActivity(MessageWarningToneActivity.class, intent).setup();
        MessageWarningToneActivity activity = controller.get();

        TextView title = activity.findViewById(com.syvolin.base.R.id.tvTitle);
        // The bar's title view comes from the base module's ids, and its text from the app's
        // string resources.
        assertEquals(activity.getString(R.string.profile_settings_newMsg_yitone), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());

        LabelLayout normalTone = activity.findViewById(R.id.normalTone);
        LabelLayout yiTone = activity.findViewById(R.id.yiTone);
        assertNotNull(normalTone);
        // The subclass's layout sits in the content area under the bar, not in place of it.
        View root = activity.findViewById(com.syvolin.base.R.id.layout_root);
        View bar = activity.findViewById(com.syvolin.base.R.id.barTitle);
        // isDescendant starts at the row itself and walks up its parents. The row must be inside
        // layout_root.
        assertTrue(isDescendant(normalTone, root));
        // A laid-out bar must have height, or the position check below would pass trivially.
        assertTrue(bar.getHeight() > 0);
        int[] barAt = new int[2];
        int[] rowAt = new int[2];
        bar.getLocationInWindow(barAt);
        normalTone.getLocationInWindow(rowAt);
        // Window y coordinates are used: the row must start at or below the bar's bottom edge. For
        // example, a bar at y 0 and 56 px high needs the row at y 56 or more.
        assertTrue(rowAt[1] >= barAt[1] + bar.getHeight());
        // No tone name given: the normal tone is the one ticked.
        assertTrue(normalTone.getIconView().isSelected());
        assertTrue(!yiTone.getIconView().isSelected());
        // Destroying the controller ends the activity's lifecycle at the end of the test.
        controller.destroy();
    }

    private static boolean isDescendant(View view, View ancestor) {
        // The loop stops at the first parent that is not a View: the view root at the top of the
        // hierarchy, or null for a detached view. A view counts as its own descendant.
        for (Object p = view; p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }
}
