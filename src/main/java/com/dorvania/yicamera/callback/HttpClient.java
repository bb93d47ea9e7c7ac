/*
 * Holds two shared OkHttp clients, built once when the class loads, for making blocking HTTP
 * calls. Both share the settings from createBuilder: timeouts, redirect following, hostname check
 * and SSL socket factory. The secure client also resolves host names through CustomDnsResolver.
 * execute and executeSecure run a request on the calling thread and return its Response.
 */
package com.dorvania.yicamera.callback;

import com.dorvania.yicamera.api.CustomDnsResolver;
import com.syvolin.base.http.SslUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {


    /**
     * Each is assigned once, in the static block, and shared by every caller of this class.
     */
    private static OkHttpClient client, secureClient;

    static {
        initSecureClient();
        initClient();
    }

    private static void initSecureClient() {
        secureClient = createBuilder().dns(new CustomDnsResolver()).build();
    }

    private static void initClient() {
        client = createBuilder().build();
    }

    private static OkHttpClient.Builder createBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, read and write each time out after 10 seconds on their own, so a slow call can
        // take longer than 10 seconds in total.
        builder
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .followRedirects(true)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Hands the check to the platform's default verifier, so host names are
                        // matched the standard way.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                })
                .sslSocketFactory(SslUtils.INSTANCE.createSocketFactory());
        return builder;
    }

    /**
     * Blocks until the response headers arrive or an IOException is thrown. The caller must close
     * the Response to free the connection.
     */
    public static Response executeSecure(Request request) throws IOException {
        return secureClient.newCall(request).execute();
    }

    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

}
