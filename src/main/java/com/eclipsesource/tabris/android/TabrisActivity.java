/*
 * Activity that builds the root layout, the widget toolkit and the script bridge in onCreate, and
 * optionally attaches the shared debug support. It then reads package.json and runs the script
 * that it names. Widgets the script creates become children of the root layout, where onPause and
 * onResume look for videos. The accessors give the bridge and other code this activity's toolkit,
 * root layout and registry lookups by id or by object.
 */
package com.eclipsesource.tabris.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.eclipsesource.tabris.android.debug.IDebugSupport;
import com.eclipsesource.tabris.android.internal.javascript.Console;
import com.eclipsesource.tabris.android.internal.javascript.V8JavaScriptBridge;
import com.eclipsesource.tabris.android.internal.toolkit.WidgetToolkit;
import com.eclipsesource.tabris.android.internal.toolkit.view.Video;
import com.eclipsesource.tabris.js.debug.chrome.ChromeDebugSupport;
import com.eclipsesource.tabrisjs2.BuildConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Runs the JavaScript app that BuildConfig.JS_APP names: its package.json "main" script, with the
 * widgets it creates in a vertical root layout.
 */
public class TabrisActivity extends Activity {

  private static final String TAG = TabrisActivity.class.getSimpleName();
  // Stetho takes its modules once per process; reset() frees them for the next activity.
  private static ChromeDebugSupport chromeDebugSupport;

  /**
   * Intent as it was when onCreate ran; later intents delivered to the activity do not change it.
   */
  private Intent intentOfCreate;
  private WidgetToolkit widgetToolkit;
  private IDebugSupport debugSupport;
  private LinearLayout rootLayout;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    intentOfCreate = getIntent();
    rootLayout = new LinearLayout( this );
    rootLayout.setOrientation( LinearLayout.VERTICAL );
    rootLayout.setFocusable( true );
    rootLayout.setFocusableInTouchMode( true );
    setContentView( rootLayout );
    widgetToolkit = new WidgetToolkit();
    Console console = new Console();
    V8JavaScriptBridge bridge = new V8JavaScriptBridge( this, console );
    // The "debug" extra overrides the build flag, so a release build can be debugged and a debug
    // build can run without debugging.
    if( intentOfCreate.getBooleanExtra( "debug", BuildConfig.DEBUG ) ) {
      // Created once and then reused by later activities, each of which rewires it to its own
      // console and bridge.
      if( chromeDebugSupport == null ) {
        chromeDebugSupport = new ChromeDebugSupport( getApplication() );
      }
      debugSupport = chromeDebugSupport;
      debugSupport.setConsole( console );
      debugSupport.setJavaScriptBridge( bridge );
      debugSupport.setJavaScriptEvaluator( bridge );
    }
    try {
      // Directory part of the app path, up to and including its last slash: "a/b/package.json"
      // gives "a/b/". A path without a slash makes lastIndexOf return -1, so the substring is
      // empty and files are read from the assets root.
      String appDir = BuildConfig.JS_APP.substring( 0, BuildConfig.JS_APP.lastIndexOf( '/' ) + 1 );
      // Any failure in this block, such as a missing asset, bad JSON, no "main" key or a script
      // error, is only logged, and onCreate still returns normally.
      String main = new JSONObject( loadResource( appDir, "package.json" ) ).getString( "main" );
      bridge.executeScript( loadResource( appDir, main ), main );
    } catch( Exception e ) {
      logError( TAG, e );
    }
  }

  /**
   * Reads the file relative to appDir and, when debugging is on, reports its name and text so the
   * debug support sees every file the app loads.
   */
  private String loadResource( String appDir, String fileName ) throws IOException {
    String content = readAsset( appDir + fileName );
    if( debugSupport != null ) {
      debugSupport.resourceLoaded( fileName, content );
    }
    return content;
  }

  protected String readAsset( String path ) throws IOException {
    try( InputStream stream = getAssets().open( path ) ) {
      // The \A delimiter matches only at the start of input, so next() returns the whole stream as
      // one token. An empty asset has no token, and next() throws NoSuchElementException.
      return new Scanner( stream, "UTF-8" ).useDelimiter( "\\A" ).next();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Only direct children of the root layout are searched, so a video nested inside another view
    // group is skipped.
    for( Video video : getVideos() ) {
      video.storeState();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    for( Video video : getVideos() ) {
      video.restoreState();
    }
  }

  /**
   * Builds a fresh list on each call. Views join the root layout in creation order, so videos come
   * back in that order.
   */
  private List<Video> getVideos() {
    List<Video> videos = new ArrayList<>();
    for( int i = 0; i < rootLayout.getChildCount(); i++ ) {
      if( rootLayout.getChildAt( i ) instanceof Video ) {
        videos.add( ( Video )rootLayout.getChildAt( i ) );
      }
    }
    return videos;
  }

  @Override
  protected void onDestroy() {
    // debugSupport is null when debugging was off at create time; otherwise the shared support is
    // reset so the next activity can take it over.
    if( debugSupport != null ) {
      debugSupport.reset();
    }
    super.onDestroy();
  }

  public Intent getIntentOfCreate() {
    return intentOfCreate;
  }

  public WidgetToolkit getWidgetToolkit() {
    return widgetToolkit;
  }

  public IDebugSupport getDebugSupport() {
    return debugSupport;
  }

  public LinearLayout getRootLayout() {
    return rootLayout;
  }

  /**
   * Both lookups go through the toolkit's registry, one by object identity and one by id; each
   * returns null when nothing matches.
   */
  public RemoteObject getRemoteObject( Object object ) {
    return widgetToolkit.getObjectRegistry().getRemoteObject( object );
  }

  public RemoteObject getRemoteObject( String id ) {
    return widgetToolkit.getObjectRegistry().getRemoteObject( id );
  }

  public <T> T getObject( String id, Class<T> type ) {
    return widgetToolkit.getObjectRegistry().getObject( id, type );
  }

  /**
   * String.valueOf turns a null exception message into the text "null", and the stack trace is
   * logged with it.
   */
  public void logError( String tag, Throwable throwable ) {
    Log.e( tag, String.valueOf( throwable.getMessage() ), throwable );
  }
}
