/*
 * Decides whether a TLS peer is accepted by passing its host name and the pin hashes of its
 * certificate chain to the "certificatesReceived" listener of the App remote object. The network
 * thread that calls verify blocks on a shared lock until the UI thread has run the listener and
 * stored its answer.
 */
package com.eclipsesource.tabris.android.internal.http

import android.support.annotation.VisibleForTesting

import com.eclipsesource.tabris.android.RemoteObject
import com.eclipsesource.tabris.android.TabrisActivity
import com.eclipsesource.tabris.android.internal.toolkit.App

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

import okhttp3.CertificatePinner

class CertificateVerifier(private val activity: TabrisActivity) : HostnameVerifier {

  private val lock = Object()

  @VisibleForTesting
  var runInUiThread = true

  override fun verify(hostname: String, session: SSLSession): Boolean {
    val app = activity.widgetToolkit.objectRegistry.getObjectByClass(App::class.java)
    val remoteObject = activity.getRemoteObject(app)

    // With no App remote object or no listener, every host passes; if notifying throws, the error
    // is logged and control falls through to false.
    if (remoteObject != null && remoteObject.isListeningToEvent("certificatesReceived")) {
      try {
        return verifyCertificates(remoteObject, mapOf(
            "host" to hostname,
            "hashes" to session.peerCertificates.map { CertificatePinner.pin(it) }
        ))
      } catch (e: Exception) {
        activity.logError(OkHttpClientFactory::class.java.simpleName, e)
      }
    } else {
      return true
    }
    return false
  }

  private fun verifyCertificates(remoteObject: RemoteObject, certificates: Map<String, Any>): Boolean {
    val verifierRunnable = VerifierRunnable(remoteObject, certificates)
    if (runInUiThread) {
      // The runnable is posted while the lock is held, so it cannot reach notify() until wait()
      // has released the lock, and the wake-up cannot be missed.
      synchronized(lock) {
        activity.widgetToolkit.executeInUiThread(verifierRunnable)
        lock.wait()
      }
    } else {
      // Here the listener runs on the calling thread; its notify() finds no waiter and does
      // nothing.
      verifierRunnable.run()
    }
    return verifierRunnable.certificatesValid()
  }

  private inner class VerifierRunnable(
    private val remoteObject: RemoteObject,
    private val certificates: Map<String, Any>
  ) : Runnable {

    private var result: Any? = null

    override fun run() {
      synchronized(lock) {
        result = remoteObject.notify("certificatesReceived", certificates)
        lock.notify()
      }
    }

    // A listener returning true rejects the certificates
    fun certificatesValid(): Boolean {
      // No answer (null) counts as accepted; a non-Boolean answer throws ClassCastException, which
      // verify catches, logs and turns into false.
      return if (result == null) true else !(result as Boolean)
    }
  }
}
