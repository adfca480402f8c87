/*
 * Holds a script's source text as a JSON-RPC result, where the source field is marked as required.
 */
package com.eclipsesource.tabris.js.debug.chrome.model;

import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;
import com.facebook.stetho.json.annotation.JsonProperty;

public class ScriptSource implements JsonRpcResult {

  @JsonProperty(required = true)
  public String scriptSource;
}
