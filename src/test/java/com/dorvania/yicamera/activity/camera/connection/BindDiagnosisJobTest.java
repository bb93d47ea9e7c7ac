/*
 * Walks the diagnosis screens that start from a camera whose pairing never bound, using
 * Robolectric's queue of started activities. next pops the intent the current screen started,
 * asserts its target class and builds that screen from it, so each step feeds the next. diagnose
 * reaches the bind screen through WifiPairingJobTest.scanned, which never binds the camera. One
 * test follows Wi-Fi trouble to a reset and WaitConnectionActivity; the other checks that a
 * timeout stays on the proposal screen with a hint.
 */
package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.dorvania.yicamera.fragment.ResetCameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A pairing that doesn't go through is diagnosed step by step from the pairing screen's Diagnose and ends in
 * resetting the camera and pairing again. */
@RunWith(RobolectricTestRunner.class)
public class BindDiagnosisJobTest {

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Popping consumes the intent, so each call checks a later start. If nothing was started
        // the intent is null, and getComponent throws, which fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The pairing screen of a camera that has not bound: its Diagnose is shown and opens the diagnosis. */
    private static BindDiagnosisActivity diagnose() {
        // Unlike WifiPairingJobTest.pair, no bindDevice call follows, so the camera stays unbound
        // and Diagnose is offered.
        Intent toBind = WifiPairingJobTest.scanned(DeviceAllType.DeviceType.DEVICE_H20);
        ConnectionForBarcodeActivity bind = Robolectric.buildActivity(ConnectionForBarcodeActivity.class, toBind).setup().get();
        Screens.touch(bind.findViewById(R.id.problemDiagnosis));
        return next(bind, BindDiagnosisActivity.class);
    }

    @Test
    public void wifiTroubleLeadsThroughTheAdviceToAResetAndANewPairing() {
        BindDiagnosisActivity diagnosis = diagnose();
        diagnosis.findViewById(R.id.diagnosis_error_wifi).performClick();
        // The proposal screen starts the Wi-Fi checks as soon as it is set up, so it is popped
        // straight away.
        ProposalSolutionActivity proposal = next(diagnosis, ProposalSolutionActivity.class);
        DiagnosisWifiActivity wifi = next(proposal, DiagnosisWifiActivity.class);
        // advice -> timeout check -> second check -> reset (outside China)
        for (int step = 0; step < 3; step++) {
            wifi.findViewById(R.id.btn_next).performClick();
            // Idling after each click lets the fragment change commit before the next click finds
            // btn_next.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(wifi.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ResetCameraFragment);
        // A fourth click, now on the reset fragment, leaves for ResetCameraActivity.
        wifi.findViewById(R.id.btn_next).performClick();
        ResetCameraActivity reset = next(wifi, ResetCameraActivity.class);
        reset.findViewById(R.id.btnResetSucess).performClick();
        // The returned screen is not needed; the class check inside next is the assertion.
        next(reset, WaitConnectionActivity.class);
    }

    @Test
    public void aTimeoutShowsTheSignalHintInsteadOfLeaving() {
        BindDiagnosisActivity diagnosis = diagnose();
        diagnosis.findViewById(R.id.diagnosis_timeout).performClick();
        ProposalSolutionActivity proposal = next(diagnosis, ProposalSolutionActivity.class);
        // Null means this proposal screen started nothing, unlike the Wi-Fi path where it went
        // straight on.
        assertEquals(null, shadowOf(proposal).getNextStartedActivity());
        assertEquals(proposal.getString(R.string.paring_failed_signal),
                ((android.widget.TextView) proposal.findViewById(R.id.tv_diagnosis_description)).getText().toString());
    }
}
