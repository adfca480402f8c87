/*
 * Writes each script console message to the Android log under the tag "console", then passes it to
 * each registered listener.
 */
package com.eclipsesource.tabris.android.internal.javascript;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Console {

  public interface ConsoleListener {
    void log( LogLevel logLevel, String message );
  }

  public enum LogLevel {
    /**
     * LOG and INFO share the INFO priority, so the log cannot tell them apart, but listeners still
     * get the original level.
     */
    LOG( Log.INFO ), INFO( Log.INFO ), DEBUG( Log.DEBUG ), WARN( Log.WARN ), ERROR( Log.ERROR );

    private final int priority;

    LogLevel( int priority ) {
      this.priority = priority;
    }
  }

  /**
   * Copy-on-write lets a listener add or remove listeners during log without breaking the loop,
   * which runs over a snapshot.
   */
  private final List<ConsoleListener> listeners = new CopyOnWriteArrayList<>();

  public void addConsoleListener( ConsoleListener listener ) {
    listeners.add( listener );
  }

  public void removeConsoleListener( ConsoleListener listener ) {
    listeners.remove( listener );
  }

  public void log( LogLevel logLevel, String message ) {
    Log.println( logLevel.priority, "console", message );
    for( ConsoleListener listener : listeners ) {
      listener.log( logLevel, message );
    }
  }
}
