/*
 * Checks that SimpleDialog, shown in a Robolectric activity with a message and two button texts,
 * draws them and passes each button click to the listener it was created with. The show helper
 * builds the activity, shows the dialog, runs the main looper and returns the dialog once its view
 * exists. Each test then finds a button by id, clicks it, idles the looper again and reads the
 * shared clicks list, which the listener fills with "left" or "right".
 */
package com.syvolin.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvolin.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleDialogTest {

    /**
     * Filled in click order by the listener below; JUnit builds a new test instance per test
     * method, so each test starts with this list empty.
     */
    private final List<String> clicks = new ArrayList<>();

    private final OnDialogButtonClickListener listener = new OnDialogButtonClickListener() {
        @Override
        public void onDialogLeftBtnClick(SimpleDialog dialog) {
            clicks.add("left");
        }

        @Override
        public void onDialogRightBtnClick(SimpleDialog dialog) {
            clicks.add("right");
        }
    };

    private SimpleDialog show() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SimpleDialog dialog = SimpleDialog.create(listener);
        dialog.setMessage("Delete this camera?");
        dialog.setLeftText("Keep");
        dialog.setRightText("Delete");
        dialog.show(activity.getSupportFragmentManager());
        // Runs the pending main-thread work so the dialog's view is created before the
        // assertNotNull below reads it.
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog.getView());
        return dialog;
    }

    @Test
    public void rightButtonReachesTheListenerAndCloses() {
        SimpleDialog dialog = show();
        TextView message = dialog.getView().findViewById(R.id.tvAntsDialogContent);
        assertEquals("Delete this camera?", message.getText().toString());

        dialog.getView().findViewById(R.id.btnAntsDialogRight).performClick();
        // Lets any main-thread work the click posted run before clicks and isAdded are read.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("right"), clicks);
        // The right button both reaches the listener and removes the dialog from the fragment
        // manager.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void leftButtonReachesTheListener() {
        SimpleDialog dialog = show();
        View left = dialog.getView().findViewById(R.id.btnAntsDialogLeft);
        assertEquals("Keep", ((TextView) left).getText().toString());

        left.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("left"), clicks);
    }
}
