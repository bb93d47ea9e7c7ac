package com.dorvania.yicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.dorvania.yicamera.activity.MainActivity;
import org.robolectric.Robolectric;

/** Test helper: what a screen started next, a finger's touch on a view, a tap on the button of the dialog it shows, a
 * row of home's My tab, a screen's row that opens another screen, a view brought into sight and touched. */
public final class Screens {
    private Screens() {
    }

    /** The class name of the next activity that activity started (null if none). */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Touches the view as a finger does: waits for it to be shown with a size, checks its centre lies inside its
     * window, and sends a down and an up there through the window's root view, so the touch reaches whatever view
     * lies on top at that point.
     */
    public static void touch(View view) {
        SignedIn.until(() -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view + " lies outside its window at " + at[0] + "," + at[1], at[0] + view.getWidth() / 2 < root.getWidth()
                && at[1] + view.getHeight() / 2 < root.getHeight() && at[0] + view.getWidth() / 2 >= 0 && at[1] + view.getHeight() / 2 >= 0);
        finger(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f);
        finger(view, MotionEvent.ACTION_UP, view.getWidth() / 2f);
    }

    /** Sends a finger's down, move or up at x px from the view's left edge, half way down it, through its window's
     * root view. */
    public static void finger(View view, int action, float x) {
        finger(view, action, x, view.getHeight() / 2f);
    }

    /** Sends a finger's down, move or up at x, y px from the view's top left corner, through its window's root view. */
    public static void finger(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Brings the view into sight as a finger's swipe does (its scrolling parents scroll, home's header folds away)
     * until its centre shows, then touches it.
     */
    public static void scrollToAndTouch(View view) {
        int[] at = new int[2];
        android.graphics.Rect seen = new android.graphics.Rect();
        SignedIn.until(() -> {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            view.getLocationInWindow(at);
            return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(seen)
                    && seen.contains(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        });
        touch(view);
    }

    /** Opens home, taps its My tab and there the row with this id; the intent the row started. */
    public static Intent myTabRow(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbMyTab).performClick();
        SignedIn.until(() -> main.findViewById(row) != null);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits for the row with this id to show, taps it and checks that it started the screen; the intent it started. */
    public static Intent tapRow(Activity activity, int row, Class<? extends Activity> screen) {
        View view = activity.findViewById(row);
        SignedIn.until(() -> view.getVisibility() == View.VISIBLE);
        view.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the view with this id in the dialog fragment the activity shows last. */
    public static void tapInDialog(FragmentActivity activity, int id) {
        SignedIn.until(() -> lastDialog(activity) != null);
        lastDialog(activity).getDialog().findViewById(id).performClick();
        SignedIn.until(() -> true);
    }

    private static DialogFragment lastDialog(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                last = (DialogFragment) f;
            }
        }
        return last;
    }
}
