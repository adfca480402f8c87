/*
 * Debug hooks the activity wires up: they receive the console, the bridge and an evaluator, hear
 * about each loaded file and are reset on destroy. monitorOkHttpTraffic takes a client builder.
 */
package com.eclipsesource.tabris.android.debug;

import com.eclipsesource.tabris.android.internal.javascript.Console;
import com.eclipsesource.tabris.android.internal.javascript.V8JavaScriptBridge;

import okhttp3.OkHttpClient;

public interface IDebugSupport {

  void setJavaScriptEvaluator( IJavaScriptEvaluator javaScriptEvaluator );

  void setConsole( Console console );

  void setJavaScriptBridge( V8JavaScriptBridge javaScriptBridge );

  void monitorOkHttpTraffic( OkHttpClient.Builder okHttpClientBuilder );

  void reset();

  void resourceLoaded( String fileName, String fileContent );
}
