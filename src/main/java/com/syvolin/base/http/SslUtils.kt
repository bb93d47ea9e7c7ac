/*
 * Supplies an SSL socket factory whose trust checks come from TrustAllManager. That class forwards
 * every client and server certificate check to the platform's default X509 trust manager.
 */
package com.syvolin.base.http

import android.annotation.SuppressLint
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SslUtils {
    fun createSocketFactory(): SSLSocketFactory {
        var sslContext: SSLContext? = null
        try {
            sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, arrayOf(createTrustManager()), SecureRandom())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return sslContext!!.socketFactory
    }

    fun createTrustManager(): X509TrustManager {
        return TrustAllManager()
    }

    @SuppressLint("TrustAllX509TrustManager")
    class TrustAllManager : X509TrustManager {
        /**
         * Created once, when each instance is constructed.
         */
        private val delegate: X509TrustManager = defaultTrustManager()

        private fun defaultTrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init(null as KeyStore?)
            // Takes the first X509 manager; first throws NoSuchElementException if there is none.
            return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        override fun checkClientTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) {
            delegate.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) {
            // A rejected chain surfaces as the CertificateException thrown by the default manager.
            delegate.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate?>? {
            // Returns a new array holding the default manager's accepted issuers.
            return arrayOf<X509Certificate?>(*delegate.acceptedIssuers)
        }
    }
}
