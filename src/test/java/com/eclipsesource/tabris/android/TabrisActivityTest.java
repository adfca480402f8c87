/*
 * Checks that the bundled main script runs and logs to the console, and that an error in a
 * replaced app.js is logged with its file and line while the activity stays open.
 */
package com.eclipsesource.tabris.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class TabrisActivityTest {

  @Test
  public void runsTheMainScriptAndLogsAScriptError() {
    Robolectric.setupActivity( TabrisActivity.class );
    assertTrue( TestApp.logs( "console" ).contains( "Hello from the JavaScript app" ) );

    // The failing statement, null.x, is on the script's second line, which is why the log entry
    // must name app.js#2.
    TestApp.script = "console.log( 'before the error' );\nnull.x;";
    TestApp broken = Robolectric.setupActivity( TestApp.class );
    assertTrue( TestApp.logs( "console" ).contains( "before the error" ) );
    assertTrue( TestApp.logs( "TabrisActivity" ).get( 0 ).contains( "(app.js#2)" ) );
    assertFalse( broken.isFinishing() );
  }
}
