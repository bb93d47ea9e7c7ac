/*
 * Stores two purchase records for the signed-in user: one whose token the cloud knows as a Play
 * purchase, and one it does not know. The test then runs acknowledgePendingOrders and waits until
 * the repository holds no records for that user. The known token must end up acknowledged at the
 * cloud; the unknown one only has to leave the store.
 */
package com.syvolin.cloud.billing;

import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.syvolin.cloud.google_billing.db.BillingData;
import com.syvolin.cloud.google_billing.db.BillingRepository;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored Play purchases are acknowledged again through the vendor and leave the store once answered. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerJobTest {
    /**
     * The token is used both as the purchase token and as the order token, and with a prefix as
     * the order code, so each stored record is tied to one token.
     */
    private static void store(String userId, String token) {
        BillingData data = new BillingData();
        data.setUserId(userId);
        data.setPurchaseToken(token);
        data.setOrderToken(token);
        data.setPackageName("com.dorvania.yicamera.yilife");
        data.setPurchaseTime(1_700_000_000_000L);
        data.setOrderCode("order-" + token);
        data.setProductId("cloud_30d_monthly");
        BillingRepository.instance.saveBillingData(data);
    }

    @Test
    public void pendingPurchasesAreAcknowledgedAndUnknownOnesDropped() {
        String userId = SignedIn.user().getUserId();
        TestAntsApplication.cloud.googlePlayPurchase("token-paid");
        store(userId, "token-paid");
        store(userId, "token-unknown");

        PurchaseManager.instance.acknowledgePendingOrders(userId);

        // Both records must be gone, whatever their outcome, before the acknowledgement is
        // checked.
        SignedIn.until(() -> BillingRepository.instance.getBillingData(userId).isEmpty());
        assertTrue(TestAntsApplication.cloud.googlePlayAcknowledged("token-paid"));
    }
}
