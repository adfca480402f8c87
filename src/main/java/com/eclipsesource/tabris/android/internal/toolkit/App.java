/*
 * Holds the certificate settings the bridge sets on the App object: pins as host and hash pairs,
 * and trusted certificates as V8 array buffers.
 */
package com.eclipsesource.tabris.android.internal.toolkit;

import com.eclipsesource.v8.V8ArrayBuffer;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class App {

  /**
   * Both lists start empty, and each setter stores the given list itself in place of the old one.
   */
  private List<Pair<String, String>> pinnedCertificates = new ArrayList<>();
  private List<V8ArrayBuffer> trustedCertificates = new ArrayList<>();

  public List<Pair<String, String>> getPinnedCertificates() {
    return pinnedCertificates;
  }

  public void setPinnedCertificates( List<Pair<String, String>> pinnedCertificates ) {
    this.pinnedCertificates = pinnedCertificates;
  }

  public List<V8ArrayBuffer> getTrustedCertificates() {
    return trustedCertificates;
  }

  public void setTrustedCertificates( List<V8ArrayBuffer> trustedCertificates ) {
    this.trustedCertificates = trustedCertificates;
  }
}
