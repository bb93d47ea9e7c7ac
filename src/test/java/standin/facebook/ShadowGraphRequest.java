/*
 * The Facebook SDK's Graph connection on a JVM host: made as the SDK makes it, less its chunked streaming mode.
 * Android's HttpURLConnection sends a GET with no body whatever that mode says; the JDK's then insists on a request
 * body and refuses to read the answer. See ShadowServerProtocol for where the Graph calls go.
 */
package standin.facebook;

import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.callStaticMethod(GraphRequest.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
