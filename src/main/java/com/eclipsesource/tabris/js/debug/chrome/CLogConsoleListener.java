/*
 * Forwards JavaScript console messages to the Stetho Chrome DevTools console, tagging each as a
 * JavaScript message and translating the console's log level to the DevTools message level.
 */
package com.eclipsesource.tabris.js.debug.chrome;

import com.eclipsesource.tabris.android.internal.javascript.Console.ConsoleListener;
import com.eclipsesource.tabris.android.internal.javascript.Console.LogLevel;
import com.facebook.stetho.inspector.console.CLog;
import com.facebook.stetho.inspector.protocol.module.Console.MessageLevel;
import com.facebook.stetho.inspector.protocol.module.Console.MessageSource;

public class CLogConsoleListener implements ConsoleListener {

  @Override
  public void log( LogLevel logLevel, String message ) {
    CLog.writeToConsole( getMessageLevel( logLevel ),
                         MessageSource.JAVASCRIPT,
                         message );
  }

  /**
   * WARN becomes WARNING, while LOG, DEBUG and ERROR keep the same name; any other level falls to
   * the default branch and shows as a plain LOG message.
   */
  private MessageLevel getMessageLevel( LogLevel logLevel ) {
    MessageLevel level;
    switch( logLevel ) {
      case LOG:
        level = MessageLevel.LOG;
        break;
      case DEBUG:
        level = MessageLevel.DEBUG;
        break;
      case ERROR:
        level = MessageLevel.ERROR;
        break;
      case WARN:
        level = MessageLevel.WARNING;
        break;
      default:
        level = MessageLevel.LOG;
    }
    return level;
  }
}
