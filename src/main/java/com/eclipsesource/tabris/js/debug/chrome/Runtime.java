/*
 * Each annotated method passes the peer and params unchanged to one wrapped Stetho Runtime module
 * and returns or throws what that module does. The evaluation, object inspection and release logic
 * all live in that module.
 */
package com.eclipsesource.tabris.js.debug.chrome;

import com.facebook.stetho.inspector.console.RuntimeReplFactory;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcException;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chrome DevTools Runtime domain: declares its methods for Stetho's dispatcher and hands each to
 * Stetho's Runtime module, which evaluates through the given REPL factory.
 */
public class Runtime implements ChromeDevtoolsDomain {

  /**
   * Written out in full because this class has the same simple name as the module it wraps.
   */
  private final com.facebook.stetho.inspector.protocol.module.Runtime runtime;

  /**
   * The given REPL factory goes straight into the module's constructor; this class keeps no other
   * state.
   */
  public Runtime( RuntimeReplFactory replFactory ) {
    runtime = new com.facebook.stetho.inspector.protocol.module.Runtime( replFactory );
  }

  /**
   * Present so that an enable request finds a handler; it does nothing.
   */
  @ChromeDevtoolsMethod
  public void enable( JsonRpcPeer peer, JSONObject params ) {
  }

  @ChromeDevtoolsMethod
  public JsonRpcResult evaluate( JsonRpcPeer peer, JSONObject params ) {
    return runtime.evaluate( peer, params );
  }

  @ChromeDevtoolsMethod
  public JsonRpcResult getProperties( JsonRpcPeer peer, JSONObject params ) throws JsonRpcException {
    return runtime.getProperties( peer, params );
  }

  @ChromeDevtoolsMethod
  public JsonRpcResult callFunctionOn( JsonRpcPeer peer, JSONObject params ) throws JsonRpcException {
    return runtime.callFunctionOn( peer, params );
  }

  @ChromeDevtoolsMethod
  public void releaseObject( JsonRpcPeer peer, JSONObject params ) throws JSONException {
    runtime.releaseObject( peer, params );
  }

  @ChromeDevtoolsMethod
  public void releaseObjectGroup( JsonRpcPeer peer, JSONObject params ) {
    runtime.releaseObjectGroup( peer, params );
  }
}
