/*
 * The Facebook SDK's Graph address under Robolectric: the SDK builds it as "https://graph." + its Facebook domain;
 * TestAntsApplication sets that domain (FacebookSdk.setFacebookDomain) to the cloud stand-in's 127.0.0.1:port, which
 * answers the Graph calls in plain HTTP, so the address here is "http://" + that domain. Nothing else of the SDK changes.
 */
package standin.facebook;

import com.facebook.FacebookSdk;
import com.facebook.internal.ServerProtocol;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ServerProtocol.class, isInAndroidSdk = false)
public class ShadowServerProtocol {
    @Implementation
    protected static String getGraphUrlBase() {
        return "http://" + FacebookSdk.getGraphDomain();
    }
}
