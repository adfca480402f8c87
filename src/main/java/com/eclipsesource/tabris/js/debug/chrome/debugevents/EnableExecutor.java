/*
 * Fetches one script's source from the engine on the UI thread through the handler, works out the
 * script's last line and column from that text, and passes a scriptParsed object to the consumer.
 * The object uses the script id as both id and URL.
 */
package com.eclipsesource.tabris.js.debug.chrome.debugevents;

import com.eclipsesource.v8.debug.DebugHandler;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Debugger.scriptParsed parameters of one loaded script and hands them on.
 */
public class EnableExecutor {

  private final UIHandler handler;
  private final DebugHandler debugHandler;
  private final String scriptId;

  public EnableExecutor( UIHandler handler, DebugHandler debugHandler, JsonRpcPeer peer, JSONObject params, String scriptId ) {
    this.handler = handler;
    this.debugHandler = debugHandler;
    this.scriptId = scriptId;
  }

  public void execute( Consumer<JSONObject> scriptParsed ) {
    String source = debugHandler != null ? handler.execute( () -> debugHandler.getScriptSource( scriptId ) ) : null;
    // The limit -1 keeps trailing empty parts, so a final newline counts as one more line:
    // "a\nbc\n" splits into three parts, giving endLine 2 and endColumn 0. With no debug handler
    // or a null source there is one empty part, giving endLine 0 and endColumn 0.
    String[] lines = ( source != null ? source : "" ).split( "\n", -1 );
    try {
      scriptParsed.accept( new JSONObject()
        .put( "scriptId", scriptId )
        .put( "url", scriptId )
        .put( "startLine", 0 )
        .put( "startColumn", 0 )
        .put( "endLine", lines.length - 1 )
        .put( "endColumn", lines[ lines.length - 1 ].length() ) );
    } catch( JSONException e ) {
      // put declares the checked JSONException, so it is rethrown unchecked to keep execute free
      // of throws clauses.
      throw new IllegalStateException( e );
    }
  }
}
