/*
 * Result object for a DevTools get-resource-content reply that holds the resource text in its
 * required content property.
 */
package com.eclipsesource.tabris.js.debug.chrome;

import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;
import com.facebook.stetho.json.annotation.JsonProperty;

public class GetResourceContentResult implements JsonRpcResult {
  @JsonProperty( required = true )
  public String content;

  /**
   * Leaves content null until a value is assigned.
   */
  public GetResourceContentResult() {

  }

  public GetResourceContentResult( String content ) {
    this.content = content;
  }
}
