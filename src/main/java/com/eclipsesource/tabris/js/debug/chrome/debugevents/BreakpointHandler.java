/*
 * onBreak runs on the paused script's thread and reports one call frame to the connected peer. It
 * then blocks in pause until resumed, and prepareNextStep, called meanwhile from another thread,
 * sets the step it returns.
 */
package com.eclipsesource.tabris.js.debug.chrome.debugevents;

import com.eclipsesource.tabris.js.debug.chrome.Debugger;
import com.eclipsesource.v8.debug.BreakHandler;
import com.eclipsesource.v8.debug.StepAction;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells DevTools where the script stopped, holds the UI thread until it resumes and answers the
 * step it chose, if any.
 */
public class BreakpointHandler implements BreakHandler {

  private final Debugger debugger;
  /**
   * volatile so that a step set by another thread during the pause is seen when onBreak returns
   * it.
   */
  private volatile StepAction nextStep;

  public BreakpointHandler( Debugger debugger ) {
    this.debugger = debugger;
  }

  public void prepareNextStep( StepAction stepAction ) {
    nextStep = stepAction;
  }

  @Override
  public StepAction onBreak( String scriptName, int lineNumber ) {
    JsonRpcPeer peer = debugger.getRpcPeer();
    // With no peer connected, nothing is sent, nothing waits and null is returned as the step.
    if( peer == null ) {
      return null;
    }
    // Cleared before pausing so a step chosen at an earlier break does not carry over to this one.
    nextStep = null;
    try {
      // Only the script name and line are known, so the column is 0, and the single call frame has
      // id "0", no function name and an empty scope chain.
      JSONObject location = new JSONObject()
        .put( "scriptId", scriptName )
        .put( "lineNumber", lineNumber )
        .put( "columnNumber", 0 );
      JSONObject callFrame = new JSONObject()
        .put( "callFrameId", "0" )
        .put( "functionName", "" )
        .put( "location", location )
        .put( "scopeChain", new JSONArray() )
        .put( "this", new JSONObject().put( "type", "object" ) );
      peer.invokeMethod( "Debugger.paused", new JSONObject()
        .put( "callFrames", new JSONArray().put( callFrame ) )
        .put( "reason", "other" ), null );
      debugger.pause();
      peer.invokeMethod( "Debugger.resumed", new JSONObject(), null );
    } catch( JSONException e ) {
      throw new IllegalStateException( e );
    }
    return nextStep;
  }
}
