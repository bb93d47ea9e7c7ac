/*
 * Shows a recommended fix after a failed camera pairing, chosen by the numeric diagnosisType
 * extra. onCreate first sets a region-based default text. showDiagnosis then either jumps to the
 * Wi-Fi diagnosis screen for type 1 or swaps the image and text for types 2 and 3. The next button
 * opens the reset-camera step without closing this screen. A subscription to Config events on the
 * event bus finishes the screen when another step posts one, and it is disposed in onDestroy.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Config;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ProposalSolutionActivity extends CameraConnectionRootActivity {

    private ImageView diagnosisImage;
    private TextView diagnosisDescription;
    private Button nextButton;
    Disposable connectionExitDisposable;

    @Override
    public void onNavigationIconClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void subscribeConnectionExit() {
        connectionExitDisposable = EventBus.getInstance().toObservable(Config.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config -> {
                    AntsLog.d("ProposalSolutionActivity", "rxbus call ConnectionExitEvent");
                    finish();
                });
    }

    private void disposeConnectionExit() {
        if (connectionExitDisposable != null && !connectionExitDisposable.isDisposed()) {
            connectionExitDisposable.dispose();
        }
    }

    /**
     * Values other than 1, 2 or 3 match no case and leave the defaults from onCreate in place; for
     * example, type 4 keeps the region text and layout image.
     */
    private void showDiagnosis(int type) {

        switch (type) {
            case 1:
                toActivity(DiagnosisWifiActivity.class);
                finish();
                break;

            case 2:
                diagnosisImage.setImageResource(R.drawable.img_diagnosis_timeout);
                diagnosisDescription.setText(R.string.paring_failed_signal);
                break;

            // Type 3 repeats the region split done in onCreate, but also swaps in the matching
            // firmware image for each region.
            case 3:
                if (RegionManager.isChina()) {
                    diagnosisImage.setImageResource(R.drawable.img_diagnosis_error_firmware);
                    diagnosisDescription.setText(R.string.paring_bind_diagnosis_description_not_above_china);
                } else {
                    diagnosisImage.setImageResource(R.drawable.img_diagnosis_error_firmware_international);
                    diagnosisDescription.setText(R.string.pairing_update_manual);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:

                toActivity(ResetCameraActivity.class);

                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proposal_solution);
        setTitle(R.string.pairing_recommendSolution);
        hideBaseLine(true);
        diagnosisImage = findView(R.id.iv_diagnosis_pic);
        diagnosisDescription = findView(R.id.tv_diagnosis_description);
        if (RegionManager.isChina()) {
            diagnosisDescription.setText(R.string.paring_bind_diagnosis_description_not_above_china);
        } else {
            diagnosisDescription.setText(R.string.pairing_update_manual);
        }
        nextButton = findView(R.id.btn_next);
        nextButton.setOnClickListener(this);


        if (null != getIntent()) {
            // The extra must be present and hold a decimal integer string, or parseInt throws
            // NumberFormatException; for example, "2" parses to 2 and selects the signal timeout
            // view.
            showDiagnosis(Integer.parseInt(getIntent().getStringExtra("diagnosisType")));
        }

        // This runs after showDiagnosis, so for type 1 the subscription is made after finish was
        // already called, and onDestroy still disposes it.
        subscribeConnectionExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposeConnectionExit();
    }
}
