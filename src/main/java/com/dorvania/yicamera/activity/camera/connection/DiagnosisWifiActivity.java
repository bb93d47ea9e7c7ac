/*
 * Hosts a Wi-Fi diagnosis flow made of fragments in one container. It starts with
 * DiagnosisWifiSecondFragment for the USA region with product key "y30", and with
 * WifiAdviceFragment otherwise. Fragments ask for the next step through onFragmentChanged, which
 * pushes it onto the back stack. Back and navigation pop one step at a time and finish when the
 * stack is empty. Any Config event on the event bus, such as the one ConfigWifiActivity posts when
 * it opens, also finishes the activity; that subscription is disposed in onDestroy.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.fragment.DiagnosisWifiSecondFragment;
import com.dorvania.yicamera.fragment.WifiAdviceFragment;
import com.dorvania.yicamera.j.FragmentListener;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Config;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class DiagnosisWifiActivity extends CameraConnectionRootActivity implements FragmentListener {
    /**
     * Held so onDestroy can dispose it; it is null only if subscribing never ran.
     */
    Disposable connectionExitSubscription;

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        setContentView(R.layout.activity_diagnosis_wifi);
        setTitle(R.string.pairing_recommendSolution);
        setTitleBarBackground(R.color.windowBackground);
        hideBaseLine(true);
        // A null bundle means first creation. After recreation the fragment manager restores the
        // existing fragment, so adding one again would stack a duplicate.
        if (args == null) {
            BaseUiFragment fragment = null;
            if (RegionManager.isUsa() && FirmwareCompat.productKey.equals("y30")) {
                fragment = new DiagnosisWifiSecondFragment();
            } else {
                fragment = new WifiAdviceFragment();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }
        subscribeConnectionExit();
    }

    @Override
    public void onBackPressed() {
        // Sends back through the navigation handler so both paths pop the fragment stack the same
        // way.
        onNavigationIconClick(null);
    }

    @Override
    public void onNavigationIconClick(View v) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeConnectionExit();
    }

    @Override
    public void onFragmentChanged(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // Adding to the back stack is what lets back return to the replaced fragment instead of
        // closing the activity.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void subscribeConnectionExit() {
        connectionExitSubscription = EventBus.getInstance().toObservable(Config.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Config>() {
                    @Override
                    public void accept(Config config) throws Exception {
                        AntsLog.d("DiagnosisWifiActivity", "rxbus call ConnectionExitEvent");
                        finish();
                    }
                });
    }

    private void unsubscribeConnectionExit() {
        // Skips disposal when nothing was subscribed or it is already disposed.
        if (connectionExitSubscription != null && !connectionExitSubscription.isDisposed()) {
            connectionExitSubscription.dispose();
        }
    }
}
