package com.eclipsesource.tabris.android;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class TabrisActivityTest {

  @Test
  public void runsTheMainScriptAndLogsAScriptError() {
    Robolectric.setupActivity( TabrisActivity.class );
    assertTrue( logged( "console", "Hello from the JavaScript app" ) );

    BrokenAppActivity broken = Robolectric.setupActivity( BrokenAppActivity.class );
    assertTrue( logged( "console", "before the error" ) );
    assertTrue( logged( "TabrisActivity", "(app.js#2)" ) );
    assertFalse( broken.isFinishing() );
  }

  public static class BrokenAppActivity extends TabrisActivity {
    @Override
    protected String loadResource( String appDir, String fileName ) throws IOException {
      return fileName.equals( "app.js" ) ? "console.log( 'before the error' );\nnull.x;" : super.loadResource( appDir, fileName );
    }
  }

  private static boolean logged( String tag, String message ) {
    for( ShadowLog.LogItem item : ShadowLog.getLogs() ) {
      if( item.tag.equals( tag ) && item.msg.contains( message ) ) {
        return true;
      }
    }
    return false;
  }
}
