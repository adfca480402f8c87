/*
 * Starts a TestApp with debugging on and reads the private DevTools modules of ChromeDebugSupport
 * by reflection. It calls them through a peer whose session only records the text it is sent, so
 * each test waits for and inspects those notifications. The tests cover the served files, console
 * and REPL until the activity is destroyed, breakpoints with a step, and network events.
 */
package com.eclipsesource.tabris.js.debug.chrome;

import android.content.Intent;
import android.os.Looper;

import com.eclipsesource.tabris.android.TestApp;
import com.facebook.stetho.inspector.console.RuntimeRepl;
import com.facebook.stetho.inspector.console.RuntimeReplFactory;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.protocol.module.Network;
import com.facebook.stetho.json.ObjectMapper;
import com.facebook.stetho.websocket.SimpleSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class DevToolsTest {

  private static final String SCRIPT = "var answer = 42;\n"
    + "function run() {\n"
    + "  var a = 1;\n"
    + "  var b = 2;\n"
    + "  console.log( 'sum ' + ( a + b ) );\n"
    + "}\n";

  private final List<String> messages = new ArrayList<>();
  /**
   * The session is written from other threads while the test reads it, so every access to messages
   * locks the list.
   */
  private final JsonRpcPeer peer = new JsonRpcPeer( new ObjectMapper(), new SimpleSession() {
    @Override
    public void sendText( String payload ) {
      synchronized( messages ) {
        messages.add( payload );
      }
    }

    @Override
    public void sendBinary( byte[] payload ) {
    }

    @Override
    public void close( int closeReason, String reasonPhrase ) {
    }

    // Reporting the session as open lets the peer send notifications to it.
    @Override
    public boolean isOpen() {
      return true;
    }
  } );
  private ActivityController<TestApp> controller;

  private void start( String script ) {
    TestApp.script = script;
    controller = Robolectric.buildActivity( TestApp.class, new Intent().putExtra( "debug", true ) ).setup();
  }

  @SuppressWarnings( "unchecked" )
  private <T> T module( String module ) throws Exception {
    // The names page, replFactory and debugger must match private fields of ChromeDebugSupport; a
    // renamed field makes this throw NoSuchFieldException.
    Field field = ChromeDebugSupport.class.getDeclaredField( module );
    field.setAccessible( true );
    return ( T )field.get( controller.get().getDebugSupport() );
  }

  private Object evaluateFromDevTools( RuntimeRepl repl, String expression ) throws Exception {
    // The REPL hands its engine call to the main looper, and that looper advances only when the
    // test idles it. So the evaluation runs on its own thread while this thread idles the looper
    // until the task is done.
    FutureTask<Object> task = new FutureTask<>( () -> {
      try {
        return repl.evaluate( expression );
      } catch( Throwable e ) {
        throw new Exception( e );
      }
    } );
    new Thread( task ).start();
    while( !task.isDone() ) {
      shadowOf( Looper.getMainLooper() ).idle();
    }
    return task.get();
  }

  /**
   * count is one-based: awaitMessage("Debugger.paused", 2) waits for the second such message. The
   * wait polls up to 200 times at 50 ms, then fails with the method name.
   */
  private String awaitMessage( String method, int count ) throws InterruptedException {
    for( int i = 0; i < 200; i++ ) {
      synchronized( messages ) {
        List<String> found = new ArrayList<>();
        messages.stream().filter( message -> message.contains( method ) ).forEach( found::add );
        if( found.size() >= count ) {
          return found.get( count - 1 );
        }
      }
      Thread.sleep( 50 );
    }
    throw new AssertionError( method );
  }

  @Test
  public void pageServesTheLoadedFiles() throws Exception {
    start( SCRIPT );
    Page page = module( "page" );
    String tree = new ObjectMapper().convertValue( page.getResourceTree( peer, null ), JSONObject.class ).toString();
    GetResourceContentResult content = ( GetResourceContentResult )page.getResourceContent( peer, new JSONObject( "{\"url\":\"app.js\"}" ) );

    assertTrue( tree, tree.contains( "\"url\":\"app.js\"" ) && tree.contains( "\"url\":\"package.json\"" ) );
    // The served content must equal the script exactly, character for character.
    assertEquals( SCRIPT, content.content );
  }

  // Stetho's own Runtime module reads its parameters by reflection that a desktop JVM refuses, so
  // this evaluates through the REPL that the module is given.
  @Test
  public void consoleAndReplReachTheAppsRuntimeUntilReset() throws Exception {
    start( SCRIPT );
    RuntimeRepl repl = this.<RuntimeReplFactory>module( "replFactory" ).newInstance();
    // Enabling Console is what makes console.warn reach the peer as a Console.messageAdded
    // notification.
    new com.facebook.stetho.inspector.protocol.module.Console().enable( peer, null );
    Object result = evaluateFromDevTools( repl, "console.warn( 'careful' ); answer * 2" );
    // Destroying the activity before the second evaluation is what makes the REPL report that no
    // environment is available.
    controller.pause().stop().destroy();

    assertEquals( 84, ( ( Number )result ).intValue() );
    assertTrue( awaitMessage( "Console.messageAdded", 1 ).contains( "\"level\":\"warning\",\"text\":\"careful\"" ) );
    assertEquals( "No JavaScript execution environment available", evaluateFromDevTools( repl, "answer" ) );
  }

  @Test
  public void breakpointsAndStepsHoldTheScript() throws Throwable {
    start( SCRIPT );
    Debugger debugger = module( "debugger" );
    RuntimeRepl repl = this.<J2V8RuntimeReplFactory>module( "replFactory" ).newInstance();
    debugger.enable( peer, null );
    // lineNumber 2 is zero-based and points at "var a = 1;" inside run.
    String breakpointId = new ObjectMapper().convertValue( debugger.setBreakpointByUrl( peer, new JSONObject( "{\"url\":\"app.js\",\"lineNumber\":2}" ) ), JSONObject.class ).getString( "breakpointId" );
    Thread devTools = new Thread( () -> {
      try {
        awaitMessage( "Debugger.paused", 1 );
        debugger.stepOver( peer, null );
        awaitMessage( "Debugger.paused", 2 );
        debugger.removeBreakpoint( peer, new JSONObject().put( "breakpointId", breakpointId ) );
        debugger.resume( peer, null );
      } catch( Exception e ) {
        throw new IllegalStateException( e );
      }
    } );
    devTools.start();
    // The evaluation runs on the test thread itself, so this call does not return until the
    // DevTools thread has resumed the script.
    repl.evaluate( "run(); run();" );
    devTools.join();

    assertTrue( awaitMessage( "Debugger.scriptParsed", 1 ).contains( "\"url\":\"app.js\",\"startLine\":0,\"startColumn\":0,\"endLine\":6" ) );
    assertTrue( awaitMessage( "Debugger.paused", 1 ).contains( "\"lineNumber\":2" ) );
    assertTrue( awaitMessage( "Debugger.paused", 2 ).contains( "\"lineNumber\":3" ) );
    assertEquals( 2, messages.stream().filter( message -> message.contains( "Debugger.paused" ) ).count() );
    assertEquals( List.of( "sum 3", "sum 3" ), TestApp.logs( "console" ) );
  }

  @Test
  public void networkShowsTheAppsRequests() throws Exception {
    MockWebServer server = new MockWebServer();
    server.enqueue( new MockResponse().setBody( "hello" ) );
    server.start();
    // Network is enabled before the app starts, because the request is sent while the app's script
    // first runs.
    new Network( RuntimeEnvironment.getApplication() ).enable( peer, null );
    start( "var request = bridge.create( 'HttpRequest', {} );\n"
      + "bridge.call( request, 'send', { url: '" + server.url( "/network" ) + "' } );\n" );

    assertTrue( awaitMessage( "Network.requestWillBeSent", 1 ).contains( "/network" ) );
    server.shutdown();
  }
}
