package com.dorvania.yicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.config2.ServerUrls;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.device.provider.PropertyProviderHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application starts whole under Robolectric, its servers set to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AntsApplicationTest {
    @Test
    public void onCreateRunsWholeAgainstTheStandIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AntsApplication);
        // AppInitializer built the app-wide component, and onCreate's last step ran.
        assertNotNull(BaseApplication.getApplication().getAppComponent());
        assertNotNull(PropertyProviderHolder.INSTANCE.getProvider());
        // setProductionEnvironment applied the stored server address.
        assertEquals(TestAntsApplication.cloud.url(), ServerUrls.globalUrl);
    }
}
