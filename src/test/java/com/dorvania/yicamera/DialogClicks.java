/*
 * right idles the main looper so that a dialog the screen has posted is attached, clicks that
 * dialog's confirm button, then idles again so that work posted by the click runs; it throws
 * AssertionError when no dialog is shown.
 */
package com.dorvania.yicamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.syvolin.base.R;
import com.syvolin.base.ui.SimpleDialog;

/** Test helper: taps the right-hand (confirm) button of the SimpleDialog a screen shows. */
public final class DialogClicks {
    private DialogClicks() {
    }

    public static void right(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        SimpleDialog dialog = shown(activity);
        if (dialog == null) {
            throw new AssertionError("no dialog shown");
        }
        dialog.getView().findViewById(R.id.btnAntsDialogRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SimpleDialog the screen shows now, or null. */
    public static SimpleDialog shown(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only the activity's top-level fragments are searched; a SimpleDialog with no view is
            // not on screen and is skipped, and the first match wins.
            if (f instanceof SimpleDialog && f.getView() != null) {
                return (SimpleDialog) f;
            }
        }
        return null;
    }
}
