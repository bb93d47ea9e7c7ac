package com.syvolin.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvania.yicamera.TestAntsApplication;

/** A signed-in user's camera (SignedIn.user() first) and the answers of the app's main-thread observables. */
public final class Cameras {
    private Cameras() {
    }

    /** A camera that got the account's bind key pairs itself; the app then loads its device list. */
    public static void bind(String uid, String model) throws Exception {
        com.dorvania.yicamera.Cameras.bind(uid, "did" + uid, model);
        first(com.dorvania.yicamera.db.DeviceManager.getInstance().getMyDeviceList());
        // the first list may be the one cached before; the account's own list follows
        com.dorvania.yicamera.SignedIn.until(
                () -> com.dorvania.yicamera.db.DeviceManager.getInstance().getDeviceByUid(uid) != null);
    }

    /** The test buys a 30-day plan for the camera on Google Play; the app acknowledges it at the vendor, which
     * starts the plan. */
    public static void paidPlan(String uid) {
        String token = "play-" + uid;
        TestAntsApplication.cloud.googlePlayPurchase(token, uid, 30);
        com.syvolin.cloud.billing.PurchaseManager.instance.acknowledgePurchase(null, "order-" + uid,
                "cloud_30d_monthly", "com.dorvania.yicamera.yilife", token, false, null);
        com.dorvania.yicamera.SignedIn.until(() -> TestAntsApplication.cloud.googlePlayAcknowledged(token));
    }

    /** The first item an observable that delivers on the main thread gives, with the main looper run meanwhile. */
    public static <T> T first(io.reactivex.Observable<T> source) throws Exception {
        java.util.List<Object> got = new java.util.ArrayList<>();
        source.subscribe(got::add, got::add);
        await(250, () -> !got.isEmpty());
        if (got.isEmpty() || got.get(0) instanceof Throwable) {
            throw new IllegalStateException("no answer: " + got);
        }
        @SuppressWarnings("unchecked")
        T first = (T) got.get(0);
        return first;
    }

    /** Runs the main looper every 20 ms until done holds, at most tries times. */
    public static void await(int tries, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
