/*
 * Sets an engine breakpoint from a URL and a line in the request, running the engine call on the
 * UI thread and waiting for its id. The id and the requested position go back to the peer as the
 * JSON-RPC result.
 */
package com.eclipsesource.tabris.js.debug.chrome.debugevents;

import com.eclipsesource.tabris.js.debug.chrome.model.SetBreakpointByUrlResponse;
import com.eclipsesource.v8.debug.DebugHandler;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;

import org.json.JSONObject;

public class SetBreakpointByUrlExecutor {

  private final UIHandler handler;
  private final DebugHandler debugHandler;
  private final JSONObject params;

  public SetBreakpointByUrlExecutor( UIHandler handler, DebugHandler debugHandler, JsonRpcPeer peer, JSONObject params ) {
    this.handler = handler;
    this.debugHandler = debugHandler;
    this.params = params;
  }

  public JsonRpcResult execute() {
    final String url = params.optString( "url" );
    // optInt gives 0 when the key is absent, so a request without lineNumber sets the breakpoint
    // on the first line.
    final int lineNumber = params.optInt( "lineNumber" );
    int breakpointId = handler.execute( () -> debugHandler.setScriptBreakpoint( url, lineNumber ) );
    // The column is only echoed back in the response; the engine call receives just the URL and
    // the line.
    return new SetBreakpointByUrlResponse( breakpointId, url, lineNumber, params.optInt( "columnNumber" ) );
  }
}
