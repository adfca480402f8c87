/*
 * Accepts a hostname only if every wrapped verifier does. all stops at the first refusal, and an
 * empty list accepts any host.
 */
package com.eclipsesource.tabris.android.internal.http

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

class CompositeHostnameVerifier(private val verifiers: List<HostnameVerifier>) : HostnameVerifier {

  override fun verify(hostname: String, session: SSLSession): Boolean {
    return verifiers.all { it.verify(hostname, session) }
  }
}
