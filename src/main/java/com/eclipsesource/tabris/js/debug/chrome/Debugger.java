/*
 * Implements the Chrome DevTools Debugger domain for a J2V8 runtime. It keeps loaded JavaScript
 * sources by file name, which doubles as the DevTools script id. When a client enables the domain,
 * it announces each stored script and marks the UI handler connected. Breakpoint and stepping
 * requests are carried out through the UIHandler and the V8 DebugHandler, and the latter exists
 * only while a JavaScript bridge is attached. The BreakpointHandler gets this object so it can
 * reach the peer that enable stored.
 */
package com.eclipsesource.tabris.js.debug.chrome;

import android.util.Log;

import com.eclipsesource.tabris.js.debug.chrome.debugevents.BreakpointHandler;
import com.eclipsesource.tabris.js.debug.chrome.debugevents.EnableExecutor;
import com.eclipsesource.tabris.js.debug.chrome.debugevents.RemoveBreakpointExecutor;
import com.eclipsesource.tabris.js.debug.chrome.debugevents.SetBreakpointByUrlExecutor;
import com.eclipsesource.tabris.js.debug.chrome.debugevents.UIHandler;
import com.eclipsesource.tabris.js.debug.chrome.model.ScriptSource;
import com.eclipsesource.v8.debug.DebugHandler;
import com.eclipsesource.v8.debug.StepAction;
import com.facebook.stetho.inspector.jsonrpc.DisconnectReceiver;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsMethod;
import com.facebook.stetho.inspector.protocol.module.SimpleBooleanResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Debugger implements ChromeDevtoolsDomain {

  private static final String SCRIPT_ID = "scriptId";

  private UIHandler handler;
  private BreakpointHandler breakpointHandler;
  private DebugHandler debugHandler;
  private JsonRpcPeer rpcPeer;
  /**
   * Maps script name to source text; the name is also the scriptId that is sent to and requested
   * by DevTools.
   */
  private final Map<String, String> resourceMap;

  public Debugger() {
    handler = new UIHandler();
    resourceMap = new HashMap<String, String>();
  }

  @ChromeDevtoolsMethod
  public void enable( final JsonRpcPeer peer, JSONObject params ) {
    rpcPeer = peer;
    rpcPeer.registerDisconnectReceiver( new DisconnectReceiver() {

      @Override
      public void onDisconnect() {
        synchronized( this ) {
          handler.connected( false );
        }
      }
    } );
    // Each stored script is announced with a Debugger.scriptParsed notification before the handler
    // is marked connected; scripts loaded after this call are not announced until the next enable.
    for( String scriptId : resourceMap.keySet() ) {
      new EnableExecutor( handler, debugHandler, peer, params, scriptId )
        .execute( scriptParsedParam -> peer.invokeMethod( "Debugger.scriptParsed", scriptParsedParam, null ) );
    }
    handler.connected( true );
  }

  @ChromeDevtoolsMethod
  public JsonRpcResult canSetScriptSource( JsonRpcPeer peer, JSONObject params ) {
    // Live editing is refused, so DevTools treats the scripts as read-only.
    return new SimpleBooleanResult( false );
  }

  @ChromeDevtoolsMethod
  public void setOverlayMessage( JsonRpcPeer peer, JSONObject params ) {
    Log.i( "Debugger", "setOverlayMessage not supported" );
  }

  @ChromeDevtoolsMethod
  public void skipStackFrames( JsonRpcPeer peer, JSONObject params ) {
    Log.i( "Debugger", "skipStackFrames not supported" );
  }

  @ChromeDevtoolsMethod
  public JsonRpcResult getScriptSource( JsonRpcPeer peer, JSONObject params ) {
    ScriptSource scriptSource = new ScriptSource();
    // An unknown or missing scriptId gives an empty source rather than null, so the client always
    // receives a string.
    String content = resourceMap.get( params.optString( SCRIPT_ID ) );
    if( content == null ) {
      content = "";
    }
    scriptSource.scriptSource = content;
    return scriptSource;
  }

  public void addScriptResource( String name, String resource ) {
    // Only names ending in ".js" are stored, and a repeated name replaces its earlier source; for
    // example "app.js" is kept and "style.css" is ignored.
    if( name.endsWith( ".js" ) ) {
      resourceMap.put( name, resource );
    }
  }

  @ChromeDevtoolsMethod
  public void resume( JsonRpcPeer peer, JSONObject params ) {
    handler.resume();
  }

  @ChromeDevtoolsMethod
  public void stepOver( JsonRpcPeer peer, JSONObject params ) {
    // Without an attached debug handler there is no BreakpointHandler, so the step type is skipped
    // and the call acts as a plain resume.
    if( breakpointHandler != null ) {
      breakpointHandler.prepareNextStep( StepAction.STEP_NEXT );
    }
    handler.resume();
  }

  @ChromeDevtoolsMethod
  public void stepInto( JsonRpcPeer peer, JSONObject params ) {
    if( breakpointHandler != null ) {
      breakpointHandler.prepareNextStep( StepAction.STEP_IN );
    }
    handler.resume();
  }

  @ChromeDevtoolsMethod
  public void stepOut( JsonRpcPeer peer, JSONObject params ) {
    if( breakpointHandler != null ) {
      breakpointHandler.prepareNextStep( StepAction.STEP_OUT );
    }
    handler.resume();
  }

  @ChromeDevtoolsMethod
  public void removeBreakpoint( JsonRpcPeer peer, JSONObject params ) {
    new RemoveBreakpointExecutor( handler, debugHandler, peer, params ).execute();
  }

  @ChromeDevtoolsMethod
  public JsonRpcResult setBreakpointByUrl( JsonRpcPeer peer, JSONObject params ) {
    return new SetBreakpointByUrlExecutor( handler, debugHandler, peer, params ).execute();
  }

  /**
   * A non-null handler installs a new BreakpointHandler on it, while null unregisters the current
   * BreakpointHandler and clears both references.
   */
  public void setDebugHandler( DebugHandler debugHandler ) {
    if( debugHandler != null ) {
      addDebugHandler( debugHandler );
    } else {
      removeDebugHandler();
    }
  }

  private void removeDebugHandler() {
    // The break handler is unregistered from the old DebugHandler before the references are
    // cleared.
    if( debugHandler != null ) {
      debugHandler.removeBreakHandler( breakpointHandler );
    }
    breakpointHandler = null;
    debugHandler = null;
  }

  private void addDebugHandler( DebugHandler debugHandler ) {
    breakpointHandler = new BreakpointHandler( this );
    this.debugHandler = debugHandler;
    this.debugHandler.addBreakHandler( breakpointHandler );
  }

  public JsonRpcPeer getRpcPeer() {
    return rpcPeer;
  }

  public void pause() {
    handler.pause();
  }
}
