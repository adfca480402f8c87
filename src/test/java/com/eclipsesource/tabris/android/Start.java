/*
 * Builds the intent from system properties and starts the activity. It then advances the main
 * looper, prints the collected console and error log lines and the root layout's widgets to
 * standard output, and closes the activity.
 */
package com.eclipsesource.tabris.android;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs TabrisActivity with the app in src/main/assets/www. Left out of the normal test
 * run; see README.md. -Dextra.NAME=true|false become boolean intent extras.
 */
@RunWith( RobolectricTestRunner.class )
public class Start {

  @Test
  public void start() {
    Intent intent = new Intent();
    for( String name : System.getProperties().stringPropertyNames() ) {
      if( name.startsWith( "extra." ) ) {
        // substring(6) drops the six characters of "extra.", so -Dextra.debug=true becomes the
        // extra "debug" set to true; any value other than "true", ignoring case, gives false.
        intent.putExtra( name.substring( 6 ), Boolean.parseBoolean( System.getProperty( name ) ) );
      }
    }
    ActivityController<TabrisActivity> controller = Robolectric.buildActivity( TabrisActivity.class, intent ).setup();
    // Thirty steps of 100 ms give the app three seconds of looper time in which posted and delayed
    // work can run before the output is read.
    for( int i = 0; i < 30; i++ ) {
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
    }
    for( ShadowLog.LogItem item : ShadowLog.getLogs() ) {
      // Lines tagged console are printed at any priority, and lines with any other tag are printed
      // only at ERROR priority or above.
      if( item.tag.equals( "console" ) || item.type >= Log.ERROR ) {
        System.out.println( "console " + item.msg + ( item.throwable != null ? " " + item.throwable : "" ) );
      }
    }
    TabrisActivity activity = controller.get();
    // Only the direct children of the root layout are listed, each with its remote object id, its
    // class and, for a TextView, its text.
    for( int i = 0; i < activity.getRootLayout().getChildCount(); i++ ) {
      View child = activity.getRootLayout().getChildAt( i );
      String text = child instanceof TextView ? " \"" + ( ( TextView )child ).getText() + "\"" : "";
      System.out.println( "widget " + activity.getRemoteObject( child ).getId() + " " + child.getClass().getSimpleName() + text );
    }
    // The lifecycle is walked back in order, pause, stop, destroy, so the app is shut down as it
    // would be on a device.
    controller.pause().stop().destroy();
  }
}
