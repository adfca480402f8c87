/*
 * Owns one V8 runtime, created in the constructor. The constructor registers the underscore
 * functions in it and then runs the global script that wraps them. Script calls create native
 * objects with ids "$1", "$2" and so on, register each with a RemoteObject, and later set, get or
 * call on them by id. Native events and HTTP replies flow back through each RemoteObject's stored
 * listener, and evaluate lets debugging tools run code on the main thread.
 */
package com.eclipsesource.tabris.android.internal.javascript;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.eclipsesource.tabris.android.RemoteObject;
import com.eclipsesource.tabris.android.TabrisActivity;
import com.eclipsesource.tabris.android.debug.IJavaScriptEvaluator;
import com.eclipsesource.tabris.android.internal.http.OkHttpClientFactory;
import com.eclipsesource.tabris.android.internal.javascript.Console.LogLevel;
import com.eclipsesource.tabris.android.internal.toolkit.App;
import com.eclipsesource.tabris.android.internal.toolkit.ObjectRegistry;
import com.eclipsesource.tabris.android.internal.toolkit.view.FocusTrackingListener;
import com.eclipsesource.tabris.android.internal.toolkit.view.TextInput;
import com.eclipsesource.tabris.android.internal.toolkit.view.Video;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8ArrayBuffer;
import com.eclipsesource.v8.V8Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;

import kotlin.Pair;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Installs the globals console and bridge in the app's runtime and joins bridge calls to the
 * object registry: create, set, get, call and listen.
 */
public class V8JavaScriptBridge implements IJavaScriptEvaluator {

  /**
   * Each console level joins its arguments with spaces and passes the level name to _log. bridge
   * only aliases the five functions, so bridge.set(id, props) reaches set.
   */
  private static final String GLOBALS = "var console = {};\n"
    + "['log', 'info', 'debug', 'warn', 'error'].forEach( function( level ) {\n"
    + "  console[ level ] = function() { _log( level, Array.prototype.join.call( arguments, ' ' ) ); };\n"
    + "} );\n"
    + "var bridge = { create: _create, set: _set, get: _get, call: _call, listen: _listen };\n";
  /**
   * Maps enterKeyAction strings to IME action codes; setTextInputProperty turns any other value,
   * null included, into IME_NULL.
   */
  private static final Map<String, Integer> ENTER_KEY_ACTIONS = new HashMap<>();

  static {
    ENTER_KEY_ACTIONS.put( "done", EditorInfo.IME_ACTION_DONE );
    ENTER_KEY_ACTIONS.put( "go", EditorInfo.IME_ACTION_GO );
    ENTER_KEY_ACTIONS.put( "next", EditorInfo.IME_ACTION_NEXT );
    ENTER_KEY_ACTIONS.put( "search", EditorInfo.IME_ACTION_SEARCH );
    ENTER_KEY_ACTIONS.put( "send", EditorInfo.IME_ACTION_SEND );
  }

  private final TabrisActivity activity;
  private final ObjectRegistry registry;
  private final FocusTrackingListener focusTrackingListener;
  private final V8 runtime;
  /**
   * Counter behind object ids. Only create increments it, before use, so the first id is "$1".
   */
  private int lastId;

  public V8JavaScriptBridge( TabrisActivity activity, final Console console ) {
    this.activity = activity;
    registry = activity.getWidgetToolkit().getObjectRegistry();
    focusTrackingListener = new FocusTrackingListener( activity );
    runtime = V8.createV8Runtime();
    // _log receives a level from the global console and upper-cases it to match LogLevel, so
    // "warn" becomes WARN. The message is turned into text with String.valueOf.
    runtime.registerJavaMethod( args -> {
      console.log( LogLevel.valueOf( args[ 0 ].toString().toUpperCase( Locale.ROOT ) ), String.valueOf( args[ 1 ] ) );
      return null;
    }, "_log" );
    // Missing or non-map property arguments fall back to an empty map in properties, so create,
    // set and call always get a map.
    runtime.registerJavaMethod( args -> create( ( String )args[ 0 ], properties( args, 1 ) ), "_create" );
    runtime.registerJavaMethod( args -> {
      set( ( String )args[ 0 ], properties( args, 1 ) );
      return null;
    }, "_set" );
    // _get looks up the id first. An unknown id gives a null object, and get then answers null.
    runtime.registerJavaMethod( args -> get( registry.getObject( ( String )args[ 0 ], Object.class ), ( String )args[ 1 ] ), "_get" );
    runtime.registerJavaMethod( args -> {
      call( ( String )args[ 0 ], ( String )args[ 1 ], properties( args, 2 ) );
      return null;
    }, "_call" );
    runtime.registerJavaMethod( args -> {
      // A third argument, when given, must be a function. Leaving it out passes null, which makes
      // listen drop that event's listener.
      activity.getRemoteObject( ( String )args[ 0 ] ).listen( ( String )args[ 1 ], args.length > 2 ? ( V8Function )args[ 2 ] : null );
      return null;
    }, "_listen" );
    // Must follow the registrations, because the global script reads _create and the other
    // functions while building bridge and would fail on undefined names.
    runtime.executeScript( GLOBALS, "globals.js" );
  }

  public V8 getRuntime() {
    return runtime;
  }

  /**
   * Runs on the calling thread; onCreate calls it on the main thread.
   */
  public Object executeScript( String script, String fileName ) {
    return runtime.executeScript( script, fileName );
  }

  @Override
  public Object evaluate( final String script, final String fileName ) {
    // On the main thread the script runs directly. Posting to the main looper and then blocking in
    // get would wait for a task that can only run after this call returns.
    if( Looper.myLooper() == Looper.getMainLooper() ) {
      return executeScript( script, fileName );
    }
    // From any other thread the script is queued on the main thread, and this thread blocks until
    // it finishes. A script error comes back wrapped in IllegalStateException with the original
    // cause.
    FutureTask<Object> task = new FutureTask<>( () -> executeScript( script, fileName ) );
    activity.getWidgetToolkit().executeInUiThread( task );
    try {
      return task.get();
    } catch( Exception e ) {
      throw new IllegalStateException( e.getCause() != null ? e.getCause() : e );
    }
  }

  @SuppressWarnings( "unchecked" )
  private static Map<String, Object> properties( Object[] args, int index ) {
    return args.length > index && args[ index ] instanceof Map ? ( Map<String, Object> )args[ index ] : new HashMap<>();
  }

  /**
   * Builds the native object for a type name, registers it under a new id, attaches view listeners
   * and then applies the initial properties through set. set needs the registry entry to exist, so
   * registration comes first.
   */
  private String create( String type, Map<String, Object> properties ) {
    // Pre-increment: after two earlier creates, this call yields "$3".
    String id = "$" + ++lastId;
    final RemoteObject remoteObject = new RemoteObject( id );
    // HttpRequest keeps this bare Object, so set and get find nothing to do for it, and only a
    // call with "send" has an effect.
    Object object = new Object();
    if( "App".equals( type ) ) {
      object = new App();
    } else if( "TextInput".equals( type ) ) {
      object = new TextInput( activity );
    } else if( "Video".equals( type ) ) {
      Video video = new Video( activity );
      // A video reports back through its RemoteObject: state changes arrive as lower-cased enum
      // names under "state", and speed changes as the raw value under "speed".
      video.addPlaybackStateListener( state -> remoteObject.notify( "stateChanged", "state", state.name().toLowerCase( Locale.ROOT ) ) );
      video.addPlaybackSpeedListener( speed -> remoteObject.notify( "speedChanged", "speed", speed ) );
      object = video;
    } else if( !"HttpRequest".equals( type ) ) {
      // Any other type name throws after the id was drawn, so that id is never registered.
      throw new IllegalArgumentException( "Unknown type " + type );
    }
    registry.register( id, object, remoteObject );
    // Only views get the shared focus listener and join the root layout, in creation order, which
    // is the order onPause and onResume see them in.
    if( object instanceof View ) {
      ( ( View )object ).setOnTouchListener( focusTrackingListener );
      ( ( View )object ).setOnFocusChangeListener( focusTrackingListener );
      activity.getRootLayout().addView( ( View )object );
    }
    set( id, properties );
    return id;
  }

  /**
   * Sends each property to the setter for the object's type. An unknown id, or an object of
   * another kind such as an HttpRequest's bare Object, takes no properties.
   */
  private void set( String id, Map<String, Object> properties ) {
    Object object = registry.getObject( id, Object.class );
    for( Map.Entry<String, Object> property : properties.entrySet() ) {
      Object value = property.getValue();
      if( object instanceof TextInput ) {
        setTextInputProperty( ( TextInput )object, property.getKey(), value );
      } else if( object instanceof Video ) {
        setVideoProperty( ( Video )object, property.getKey(), value );
      } else if( object instanceof App ) {
        setAppProperty( ( App )object, property.getKey(), ( List<?> )value );
      }
    }
  }

  private void setTextInputProperty( TextInput textInput, String name, Object value ) {
    if( "text".equals( name ) ) {
      textInput.setText( ( String )value );
    } else if( "keepFocus".equals( name ) ) {
      textInput.setKeepFocus( ( Boolean )value );
    } else if( "keyboardAppearanceMode".equals( name ) ) {
      textInput.setKeyboardAppearanceMode( TextInput.KeyboardAppearanceMode.find( ( String )value ) );
    } else if( "enterKeyAction".equals( name ) ) {
      // Names outside the table, such as "enter", fall back to IME_NULL.
      Integer action = ENTER_KEY_ACTIONS.get( value );
      textInput.setEnterKeyAction( action != null ? action : EditorInfo.IME_NULL );
    } else if( "selection".equals( name ) ) {
      // Expects [start, end]. Script numbers may arrive as doubles, so Number.intValue is used,
      // turning 3.0 into 3.
      List<?> selection = ( List<?> )value;
      textInput.setSelection( ( ( Number )selection.get( 0 ) ).intValue(), ( ( Number )selection.get( 1 ) ).intValue() );
    } else if( "focused".equals( name ) && Boolean.TRUE.equals( value ) ) {
      textInput.requestFocus();
    } else if( "focused".equals( name ) ) {
      focusTrackingListener.removeFocus( textInput );
    }
  }

  private void setVideoProperty( Video video, String name, Object value ) {
    if( "url".equals( name ) ) {
      // A null or empty url passes null to setUri; any other value is parsed as a Uri.
      video.setUri( value != null && !"".equals( value ) ? Uri.parse( ( String )value ) : null );
    } else if( "autoPlay".equals( name ) ) {
      video.setAutoPlay( ( Boolean )value );
    } else if( "controlsVisible".equals( name ) ) {
      video.showMediaController( ( Boolean )value );
    }
  }

  /**
   * Each recognized name replaces the App's whole list with a newly built one; other names are
   * ignored.
   */
  private void setAppProperty( App app, String name, List<?> value ) {
    if( "pinnedCertificates".equals( name ) ) {
      List<Pair<String, String>> pins = new ArrayList<>();
      for( Object pin : value ) {
        // Each pin is a map with "host" and "hash" strings, stored in that order in the Pair.
        pins.add( new Pair<>( ( String )( ( Map<?, ?> )pin ).get( "host" ), ( String )( ( Map<?, ?> )pin ).get( "hash" ) ) );
      }
      app.setPinnedCertificates( pins );
    } else if( "trustedCertificates".equals( name ) ) {
      List<V8ArrayBuffer> certificates = new ArrayList<>();
      for( Object certificate : value ) {
        certificates.add( ( V8ArrayBuffer )certificate );
      }
      app.setTrustedCertificates( certificates );
    }
  }

  /**
   * Only a TextInput's text can be read; every other object or name yields null.
   */
  private Object get( Object object, String name ) {
    return object instanceof TextInput && "text".equals( name ) ? ( ( TextInput )object ).getText().toString() : null;
  }

  private void call( String id, String method, Map<String, Object> args ) {
    Object object = registry.getObject( id, Object.class );
    // play and pause act only on videos. "send" works for any id, and every other method is
    // ignored.
    if( object instanceof Video && "play".equals( method ) ) {
      ( ( Video )object ).start();
    } else if( object instanceof Video && "pause".equals( method ) ) {
      ( ( Video )object ).pause();
    } else if( "send".equals( method ) ) {
      send( activity.getRemoteObject( id ), args );
    }
  }

  private void send( final RemoteObject remoteObject, Map<String, Object> args ) {
    // The body is sent as its toString text with no content type. Without a "method" entry the
    // request is a GET.
    Object body = args.get( "body" );
    Request request = new Request.Builder()
      .url( ( String )args.get( "url" ) )
      .method( args.containsKey( "method" ) ? ( String )args.get( "method" ) : "GET",
               body != null ? RequestBody.create( null, body.toString() ) : null )
      .build();
    // Each request gets a new client from the factory. enqueue runs the callbacks on a worker
    // thread, so both callbacks post to the main thread, where the runtime was created, before
    // notifying.
    OkHttpClientFactory.createClient( activity ).newCall( request ).enqueue( new Callback() {
      @Override
      public void onFailure( Call call, IOException e ) {
        // The error listener receives a map with "message"; a null exception message arrives as
        // the text "null".
        activity.getWidgetToolkit().executeInUiThread( () -> remoteObject.notify( "error", "message", String.valueOf( e.getMessage() ) ) );
      }

      @Override
      public void onResponse( Call call, Response response ) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put( "status", response.code() );
        // The body is read in full and the response closed on the worker thread. The result map,
        // with "status" and "body", then goes to the "response" listener.
        try( Response closed = response ) {
          result.put( "body", closed.body().string() );
        }
        activity.getWidgetToolkit().executeInUiThread( () -> remoteObject.notify( "response", result ) );
      }
    } );
  }
}
