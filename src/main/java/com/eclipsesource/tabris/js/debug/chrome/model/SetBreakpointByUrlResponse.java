/*
 * Builds a JSON-RPC result for a breakpoint set by URL: the constructor turns a numeric id into
 * the required string id and wraps one resolved location in a list.
 */
package com.eclipsesource.tabris.js.debug.chrome.model;

import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;
import com.facebook.stetho.json.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class SetBreakpointByUrlResponse implements JsonRpcResult {

  @JsonProperty(required = true)
  public String breakpointId;

  @JsonProperty()
  public List<Location> locations;

  public SetBreakpointByUrlResponse(int breakpointId, String scriptId, int lineNumber, int columnNumber) {
    // The id is sent as a string, so 7 becomes "7".
    this.breakpointId = String.valueOf(breakpointId);
    // The constructor puts exactly one location in this list, built from its own arguments.
    this.locations = new ArrayList<>();
    Location location = new Location();
    location.columnNumber = columnNumber;
    location.lineNumber = lineNumber;
    location.scriptId = scriptId;
    locations.add(location);
  }

  public static class Location implements JsonRpcResult {

    @JsonProperty()
    public int columnNumber;
    @JsonProperty()
    public int lineNumber;
    @JsonProperty()
    public String scriptId;
  }
}
