/*
 * Owns the shared object registry and a main-thread handler. executeInUiThread queues the runnable
 * on that thread, and it runs later even when called from the main thread.
 */
package com.eclipsesource.tabris.android.internal.toolkit;

import android.os.Handler;
import android.os.Looper;

public class WidgetToolkit {

  private final ObjectRegistry objectRegistry = new ObjectRegistry();
  private final Handler handler = new Handler( Looper.getMainLooper() );

  public ObjectRegistry getObjectRegistry() {
    return objectRegistry;
  }

  public void executeInUiThread( Runnable runnable ) {
    handler.post( runnable );
  }
}
