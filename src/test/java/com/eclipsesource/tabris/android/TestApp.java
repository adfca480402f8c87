/*
 * Replaces app.js with a script set by the test and collects the logged messages that carry a
 * given tag.
 */
package com.eclipsesource.tabris.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * The app's activity with the test's main script in place of app.js.
 */
public class TestApp extends TabrisActivity {

  /**
   * The field is static, so it must be set before the activity is built, and it stays in place for
   * every later activity of the same test.
   */
  public static String script;

  @Override
  protected String readAsset( String path ) throws IOException {
    // Only a path ending in /app.js is replaced; all other assets, such as package.json, are still
    // read normally.
    return path.endsWith( "/app.js" ) ? script : super.readAsset( path );
  }

  public static List<String> logs( String tag ) {
    List<String> messages = new ArrayList<>();
    for( ShadowLog.LogItem item : ShadowLog.getLogs() ) {
      if( item.tag.equals( tag ) ) {
        messages.add( item.msg );
      }
    }
    return messages;
  }
}
