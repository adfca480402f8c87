/*
 * Keeps the name and text of each loaded file in load order and answers two DevTools queries from
 * them. getResourceTree lists every name under one fixed frame, and getResourceContent returns one
 * file's text by name. enable is accepted and does nothing, and clearScriptResources empties the
 * list.
 */
package com.eclipsesource.tabris.js.debug.chrome;

import android.app.Application;

import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsMethod;
import com.facebook.stetho.json.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Chrome DevTools Page domain: one frame that lists the files the app has loaded.
 */
public class Page implements ChromeDevtoolsDomain {

  private final Application application;
  /**
   * Synchronized so that additions and DevTools queries can come from different threads. Re-adding
   * a name replaces its text but keeps its first position.
   */
  private final Map<String, String> resources = Collections.synchronizedMap( new LinkedHashMap<String, String>() );

  public Page( Application application ) {
    this.application = application;
  }

  public void addScriptResource( String name, String content ) {
    resources.put( name, content );
  }

  public void clearScriptResources() {
    resources.clear();
  }

  @ChromeDevtoolsMethod
  public void enable( JsonRpcPeer peer, JSONObject params ) {
  }

  @ChromeDevtoolsMethod
  public JsonRpcResult getResourceTree( JsonRpcPeer peer, JSONObject params ) {
    Frame frame = new Frame();
    // The frame ids are fixed at "1", and the package name serves as both url and origin.
    frame.id = "1";
    frame.loaderId = "1";
    frame.url = application.getPackageName();
    frame.securityOrigin = application.getPackageName();
    frame.mimeType = "text/plain";
    FrameResourceTree tree = new FrameResourceTree();
    tree.frame = frame;
    // Iterating the key set of a synchronized map needs the map's own lock held by hand, or a
    // concurrent put could break the loop.
    synchronized( resources ) {
      for( String name : resources.keySet() ) {
        Resource resource = new Resource();
        resource.url = name;
        // The type follows the suffix only: "main.js" is a Script and "package.json" is Other.
        resource.type = name.endsWith( ".js" ) ? "Script" : "Other";
        resource.mimeType = name.endsWith( ".js" ) ? "application/javascript" : "text/plain";
        tree.resources.add( resource );
      }
    }
    ResourceTreeResult result = new ResourceTreeResult();
    result.frameTree = tree;
    return result;
  }

  @ChromeDevtoolsMethod
  public JsonRpcResult getResourceContent( JsonRpcPeer peer, JSONObject params ) {
    // The url param is a file name from the tree; an unknown name yields null content.
    return new GetResourceContentResult( resources.get( params.optString( "url" ) ) );
  }

  public static class ResourceTreeResult implements JsonRpcResult {
    @JsonProperty( required = true )
    public FrameResourceTree frameTree;
  }

  public static class FrameResourceTree {
    @JsonProperty( required = true )
    public Frame frame;
    @JsonProperty( required = true )
    public List<FrameResourceTree> childFrames = new ArrayList<>();
    @JsonProperty( required = true )
    public List<Resource> resources = new ArrayList<>();
  }

  public static class Frame {
    @JsonProperty( required = true )
    public String id;
    @JsonProperty( required = true )
    public String loaderId;
    @JsonProperty( required = true )
    public String url;
    @JsonProperty( required = true )
    public String securityOrigin;
    @JsonProperty( required = true )
    public String mimeType;
  }

  public static class Resource {
    @JsonProperty( required = true )
    public String url;
    @JsonProperty( required = true )
    public String type;
    @JsonProperty( required = true )
    public String mimeType;
  }
}
