/*
 * Runs small widget scripts in TestApp and compares the console lines they produce with the
 * expected events. The log helper below turns each event into a console line, and the ids read $1,
 * $2 in the order the widgets are created, as the expected lines show. The tests cover TextInput
 * focus and selection and Video state, speed and position.
 */
package com.eclipsesource.tabris.android.internal.toolkit.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.text.Selection;
import android.view.MotionEvent;

import com.eclipsesource.tabris.android.TabrisActivity;
import com.eclipsesource.tabris.android.TestApp;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class WidgetsTest {

  /**
   * log(id, event) registers a listener that writes id, event name and the JSON of the event, for
   * example "$1 blur {}".
   */
  private static final String LOG_EVENTS = "function log( id, event ) {\n"
    + "  bridge.listen( id, event, function( e ) { console.log( [ id, event, JSON.stringify( e ) ].join( ' ' ) ); } );\n"
    + "}\n";

  private TabrisActivity start( String script ) {
    TestApp.script = LOG_EVENTS + script;
    return Robolectric.setupActivity( TestApp.class );
  }

  @Test
  public void focusMovesBetweenTextInputsAndStaysWithKeepFocus() {
    // Focus is set on a, then b, then a again; the expected lines show that moving focus blurs the
    // old input before the new one reports focus.
    TabrisActivity activity = start( "var a = bridge.create( 'TextInput', { text: 'a', keepFocus: true } );\n"
      + "var b = bridge.create( 'TextInput', { text: 'b' } );\n"
      + "bridge.create( 'Video', {} );\n"
      + "[ a, b ].forEach( function( id ) { log( id, 'focus' ); log( id, 'blur' ); } );\n"
      + "bridge.set( a, { focused: true } );\n"
      + "bridge.set( b, { focused: true } );\n"
      + "bridge.set( a, { focused: true } );\n" );
    // A touch down at 0,0 on the third child, the video, is expected to leave focus on a, which
    // has keepFocus, so no further blur is logged.
    MotionEvent down = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0 );
    activity.getRootLayout().getChildAt( 2 ).dispatchTouchEvent( down );

    assertEquals( List.of( "$1 blur {}", "$2 focus {}", "$2 blur {}", "$1 focus {}" ), TestApp.logs( "console" ) );
    assertTrue( activity.getRootLayout().getChildAt( 0 ).hasFocus() );
  }

  @Test
  public void aWidgetFocusedAgainIsBlurredAgain() {
    // Each pair of focus and unfocus must log its own blur, two in all, and the input ends without
    // focus.
    TabrisActivity activity = start( "var a = bridge.create( 'TextInput', { text: 'a' } );\n"
      + "log( a, 'blur' );\n"
      + "bridge.set( a, { focused: true } );\n"
      + "bridge.set( a, { focused: false } );\n"
      + "bridge.set( a, { focused: true } );\n"
      + "bridge.set( a, { focused: false } );\n" );

    assertEquals( List.of( "$1 blur {}", "$1 blur {}" ), TestApp.logs( "console" ) );
    assertFalse( activity.getRootLayout().getChildAt( 0 ).hasFocus() );
  }

  @Test
  public void onlyTheUserSelectionSendsSelect() {
    // Only the listener registration and a scripted selection come from the script; that selection
    // of 0 to 2 must log nothing.
    TabrisActivity activity = start( "var a = bridge.create( 'TextInput', { text: 'hello', enterKeyAction: 'send' } );\n"
      + "log( a, 'select' );\n"
      + "bridge.set( a, { selection: [ 0, 2 ] } );\n" );
    TextInput textInput = ( TextInput )activity.getRootLayout().getChildAt( 0 );
    // Changing the selection on the text itself, as a user would, is the one change that must send
    // select, with the range 1 to 3.
    Selection.setSelection( textInput.getText(), 1, 3 );

    assertEquals( List.of( "$1 select {\"selection\":[1,3]}" ), TestApp.logs( "console" ) );
  }

  @Test
  public void videoSendsItsStateAndSpeedAndKeepsItsPosition() throws Exception {
    // ShadowMediaPlayer needs media info for a data source before it can be prepared; here the
    // clip lasts 10000 ms with no preparation delay.
    ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "file:///video.mp4" ), new ShadowMediaPlayer.MediaInfo( 10000, 0 ) );
    TestApp.script = LOG_EVENTS + "var video = bridge.create( 'Video', { url: 'file:///video.mp4', autoPlay: false } );\n"
      + "log( video, 'stateChanged' );\n"
      + "log( video, 'speedChanged' );\n"
      + "bridge.call( video, 'play', {} );\n"
      + "bridge.call( video, 'pause', {} );\n";
    ActivityController<TestApp> controller = Robolectric.buildActivity( TestApp.class ).setup();
    Video video = ( Video )controller.get().getRootLayout().getChildAt( 0 );
    // A separate player is prepared, started and handed to onPrepared, which stands for the
    // preparation callback the video would get.
    MediaPlayer player = new MediaPlayer();
    player.setDataSource( "file:///video.mp4" );
    player.prepare();
    player.start();
    // Two seconds of looper time advance the playing shadow player to 2000 ms, the position the
    // video must still report after the activity's pause and resume.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
    video.onPrepared( player );
    controller.pause().resume();

    assertEquals( List.of( "$1 speedChanged {\"speed\":1}", "$1 stateChanged {\"state\":\"pause\"}", "$1 speedChanged {\"speed\":0}",
                           "$1 speedChanged {\"speed\":0}", "$1 stateChanged {\"state\":\"ready\"}", "$1 speedChanged {\"speed\":0}",
                           "$1 stateChanged {\"state\":\"pause\"}", "$1 speedChanged {\"speed\":0}" ), TestApp.logs( "console" ) );
    assertEquals( 2000, video.getCurrentPosition() );
  }

  @Test
  public void aVideoSwitchedToAnotherUrlPausesBeforeItIsPrepared() {
    TestApp.script = "bridge.create( 'Video', { url: 'file:///video.mp4', autoPlay: false } );\n";
    ActivityController<TestApp> controller = Robolectric.buildActivity( TestApp.class ).setup();
    Video video = ( Video )controller.get().getRootLayout().getChildAt( 0 );
    MediaPlayer player = new MediaPlayer();
    // EMULATE makes calls in a wrong player state act as on a device instead of the default silent
    // handling, so a call on the released player is not simply ignored.
    shadowOf( player ).setInvalidStateBehavior( ShadowMediaPlayer.InvalidStateBehavior.EMULATE );
    video.onPrepared( player );
    // a new URI releases the prepared player
    player.release();
    // The switch comes before the new URI has been prepared, and the position must read 0 after
    // the activity's pause and resume.
    video.setUri( Uri.parse( "file:///other.mp4" ) );
    controller.pause().resume();

    assertEquals( 0, video.getCurrentPosition() );
  }
}
