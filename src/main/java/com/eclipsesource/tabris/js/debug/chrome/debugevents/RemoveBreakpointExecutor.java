/*
 * Clears one engine breakpoint named by the request. The clear runs on the UI thread through the
 * handler, and execute waits until it has run.
 */
package com.eclipsesource.tabris.js.debug.chrome.debugevents;

import com.eclipsesource.v8.debug.DebugHandler;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;

import org.json.JSONObject;

public class RemoveBreakpointExecutor {

  private final UIHandler handler;
  private final DebugHandler debugHandler;
  private final JSONObject params;

  public RemoveBreakpointExecutor( UIHandler handler, DebugHandler debugHandler, JsonRpcPeer peer, JSONObject params ) {
    this.handler = handler;
    this.debugHandler = debugHandler;
    this.params = params;
  }

  public void execute() {
    // The id arrives as a string; a missing id reads as "" and makes parseInt throw
    // NumberFormatException before the engine is called.
    final int breakpointId = Integer.parseInt( params.optString( "breakpointId" ) );
    handler.execute( () -> {
      debugHandler.clearBreakPoint( breakpointId );
      return null;
    } );
  }
}
