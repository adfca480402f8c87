/*
 * Builds OkHttp clients for a TabrisActivity with a persisted cookie jar that accepts all cookies
 * and a 50 MiB disk cache. The "strictSSL" intent extra chooses the TLS setup: either pins and
 * trusted certificates taken from the App object, with CertificateVerifier and OkHttp's standard
 * verifier combined for hostname checks, or a trust manager and hostname verifier that accept
 * everything. createClient only builds what createBuilder returns, so callers can take the builder
 * to add settings first. Pins and certificates are copied from the App object when the builder is
 * made, so later changes reach only clients built afterwards.
 */
package com.eclipsesource.tabris.android.internal.http

import android.content.Context

import com.eclipsesource.tabris.android.TabrisActivity
import com.eclipsesource.tabris.android.internal.toolkit.App
import com.eclipsesource.tabris.android.internal.toolkit.util.PersistentCookieStore

import java.io.File
import java.io.InputStream
import java.net.CookieManager
import java.net.CookiePolicy
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.Cache
import okhttp3.CertificatePinner
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

import okio.Buffer

object OkHttpClientFactory {
    // Used only when strict SSL checking is switched off
    private val trustAllCerts: Array<out TrustManager> by lazy {
        arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(cert: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(cert: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        })
    }
    @JvmStatic
    fun createBuilder(activity: TabrisActivity): OkHttpClient.Builder {
        val okHttpClientBuilder = OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(CookieManager(PersistentCookieStore(activity), CookiePolicy.ACCEPT_ALL)))
            .cache(createCache(activity))

        // A missing extra counts as true.
        if (activity.intentOfCreate.getBooleanExtra("strictSSL", true)) {
            okHttpClientBuilder
                .certificatePinner(createCertificatePinner(activity))
                .hostnameVerifier(CompositeHostnameVerifier(listOf(CertificateVerifier(activity), OkHostnameVerifier.INSTANCE)))

            setTrustManager(okHttpClientBuilder, createCustomTrustManagers(activity))
        } else {
            okHttpClientBuilder.hostnameVerifier { hostname, session -> true }
            setTrustManager(okHttpClientBuilder, trustAllCerts)
        }
        // With no debug support, traffic is not monitored.
        activity.debugSupport?.monitorOkHttpTraffic(okHttpClientBuilder)
        return okHttpClientBuilder
    }

    @JvmStatic
    fun createClient(activity: TabrisActivity): OkHttpClient {
        return createBuilder(activity).build()
    }

    private fun createCache(context: Context): Cache {
        val cacheLocation = File(context.cacheDir, HTTP_REQUEST_CACHE_DIR)
        cacheLocation.mkdirs()
        return Cache(cacheLocation, HTTP_REQUEST_CACHE_SIZE.toLong())
    }

    private fun createCertificatePinner(activity: TabrisActivity): CertificatePinner {
        val certificatePinnerBuilder = CertificatePinner.Builder()
        // If the toolkit, registry, App or pin list is null, the pinner stays empty and no host is
        // pinned; otherwise each (host, hash) pair adds one pin.
        activity.widgetToolkit?.objectRegistry?.getObjectByClass(App::class.java)?.pinnedCertificates?.forEach { (host, hash) ->
            certificatePinnerBuilder.add(host, hash)
        }
        return certificatePinnerBuilder.build()
    }

    private fun setTrustManager(okHttpClientBuilder: OkHttpClient.Builder, trustManagers: Array<out TrustManager>) {
        try {
            val sslContext = SSLContext.getInstance("TLS")

            // Null key managers mean no client certificate is offered.
            sslContext.init(null, trustManagers, SecureRandom())
            val sslSocketFactory = sslContext.socketFactory

            // Only the first trust manager reaches OkHttp and it must be an X509TrustManager; any
            // failure, a failed cast included, is rethrown as a RuntimeException.
            okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
        } catch (e: Exception) {
            throw RuntimeException("Could not set trust manager ${trustManagers[0]} on ssl connection", e)
        }
    }

    private fun createCustomTrustManagers(activity: TabrisActivity): Array<TrustManager> {
        // load(null, null) creates an empty store, which setCertificateEntry needs.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).also { it.load(null, null) }
        addCustomCertificates(activity, keyStore)
        // App certificates get aliases "0", "1", … before the system CAs are added.
        addDefaultCertificates(keyStore)

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        return trustManagerFactory.trustManagers
    }

    private fun addCustomCertificates(activity: TabrisActivity, keyStore: KeyStore) {
        val certs = getTrustedCertificates(activity)
        certs?.let {
            // All certificates in the joined stream are parsed; for example, two buffers holding
            // one certificate each give aliases "0" and "1".
            CertificateFactory.getInstance("X.509").generateCertificates(it).forEachIndexed { i, certificate ->
                keyStore.setCertificateEntry(i.toString(), certificate)
            }
        }
    }

    private fun getTrustedCertificates(activity: TabrisActivity): InputStream? {
        val trustedCertificateByteBuffers = activity.widgetToolkit?.objectRegistry?.getObjectByClass(App::class.java)?.trustedCertificates
        // Null or empty means no custom certificates are added.
        if (trustedCertificateByteBuffers.isNullOrEmpty()) return null
        val buffer = Buffer()
        trustedCertificateByteBuffers.forEach {
            val byteBuffer = it.byteBuffer
            (byteBuffer as java.nio.Buffer).rewind()
            buffer.write(byteBuffer)
        }
        return buffer.inputStream()
    }

    private fun addDefaultCertificates(keyStore: KeyStore) {
        // If the "AndroidCAStore" type is unavailable, the exception is swallowed and only the App
        // certificates remain trusted.
        try {
            val androidCAStore = KeyStore.getInstance("AndroidCAStore").also { it.load(null, null) }
            androidCAStore.aliases().iterator().forEach {
                keyStore.setCertificateEntry(it, androidCAStore.getCertificate(it))
            }
        } catch (ignored: KeyStoreException) {
        }
    }

    private const val HTTP_REQUEST_CACHE_DIR = ".tabris/http-request-cache"
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    private const val HTTP_REQUEST_CACHE_SIZE = 50 * 1024 * 1024
}
