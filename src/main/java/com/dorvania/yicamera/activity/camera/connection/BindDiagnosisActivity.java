/*
 * Lists bind-failure causes as tappable rows and sends each to a help screen, reporting which row
 * was tapped. The invalid-barcode row opens ResetCameraActivity with INTENT_FROM 1. The other rows
 * open ProposalSolutionActivity with the row's view tag as diagnosisType. Hint texts depend on the
 * region and on FirmwareCompat.productKey. A subscription to Config events on the EventBus closes
 * the screen; it is created in onCreate and disposed in onDestroy.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Config;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class BindDiagnosisActivity extends CameraConnectionRootActivity {
    private RelativeLayout invalidBarcodeItem;
    private RelativeLayout wifiErrorItem;
    private RelativeLayout timeoutItem;
    private RelativeLayout notAboveItem;
    private TextView finalHintView;
    private TextView wifiPwdErrorView;
    private TextView invalidQrView;

    /**
     * Kept so onDestroy can dispose it. Each Config event on the bus finishes this activity.
     */
    Disposable exitSubscription;

    private void subscribeExitEvent() {
        // Observed on the main thread so finish runs on the UI thread whichever thread posts the
        // event.
        exitSubscription = EventBus.getInstance().toObservable(Config.class).observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
            AntsLog.d("BindDiagnosisActivity", "rxbus call ConnectionExitEvent");
            finish();
        });
    }

    /**
     * The row must carry a tag in the layout, because its string becomes diagnosisType for the
     * proposal screen.
     */
    private void openProposal(View view) {
        Intent intent = new Intent(this, ProposalSolutionActivity.class);
        intent.putExtra("diagnosisType", view.getTag().toString());
        startActivity(intent);
    }

    private void unsubscribeExitEvent() {
        // Skips the dispose when there was never a subscription or it is already disposed.
        if (exitSubscription != null && !exitSubscription.isDisposed()) {
            exitSubscription.dispose();
        }
    }

    private void initView() {
        invalidBarcodeItem = findView(R.id.diagnosis_invalid_barcode);
        wifiErrorItem = findView(R.id.diagnosis_error_wifi);
        timeoutItem = findView(R.id.diagnosis_timeout);
        notAboveItem = findView(R.id.diagnosis_not_above);

        // China gets the mobile-contact guide; other regions get the email guide.
        String finalHintText = RegionManager.isChina() ? getResources().getString(R.string.pairing_failed_guide_mobile) :
                getResources().getString(R.string.pairing_failed_guide_email);

        finalHintView = findView(R.id.tvFinalHint);
        finalHintView.setText(finalHintText);

        // Clicks on these four rows go to onClick below.
        invalidBarcodeItem.setOnClickListener(this);
        wifiErrorItem.setOnClickListener(this);
        timeoutItem.setOnClickListener(this);
        notAboveItem.setOnClickListener(this);
        wifiPwdErrorView = findView(R.id.tvWifiPwdError);
        invalidQrView = findView(R.id.tvInvalidQR);

        // Outside China, or for the v1 model, the Wi-Fi password and invalid-QR rows show their
        // alternate texts.
        if (!RegionManager.isChina() || "yunyi.camera.v1".equals(FirmwareCompat.productKey)) {
            wifiPwdErrorView.setText(R.string.pairing_failed_wifi2);
            invalidQrView.setText(R.string.pairing_failed_barcode2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_diagnosis);
        setTitle(R.string.pairing_failed_guide_title);
        setTitleBarBackground(R.color.windowBackground);
        hideBaseLine(true);
        initView();
        subscribeExitEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing here stops the bus from finishing this activity after it is destroyed.
        unsubscribeExitEvent();
    }

    @Override
    public void onNavigationIconClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Each row reports its own event. Only the invalid-barcode row opens the reset screen; the
        // rest share openProposal.
        switch (view.getId()) {
            case R.id.diagnosis_invalid_barcode:
                Intent intent = new Intent(this, ResetCameraActivity.class);
                // Marks the source for ResetCameraActivity through the INTENT_FROM extra.
                intent.putExtra("INTENT_FROM", 1);
                startActivity(intent);
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageProblemDiagnosis_DeviceTypeError);
                break;
            case R.id.diagnosis_error_wifi:
                openProposal(view);
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageProblemDiagnosis_WifiFailed);
                break;
            case R.id.diagnosis_timeout:
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageProblemDiagnosis_BindTimeout);
                openProposal(view);
                break;
            case R.id.diagnosis_not_above:
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageProblemDiagnosis_NoneAbove);
                openProposal(view);
                break;
            default:
                break;
        }
    }
}
