/*
 * Links a registry id to at most one JavaScript function per event name. listen stores or replaces
 * that function, and null drops it. Each notify overload wraps its arguments in a map and calls
 * the stored function with it, returning what the function returns, or null when the event has no
 * function.
 */
package com.eclipsesource.tabris.android;

import com.eclipsesource.v8.V8Function;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteObject {

  private final String id;
  private final Map<String, V8Function> listeners = new HashMap<>();

  public RemoteObject( String id ) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void listen( String event, V8Function listener ) {
    if( listener != null ) {
      listeners.put( event, listener );
    } else {
      listeners.remove( event );
    }
  }

  public boolean isListeningToEvent( String event ) {
    return listeners.containsKey( event );
  }

  public Object notify( String event ) {
    return notify( event, Collections.<String, Object>emptyMap() );
  }

  public Object notify( String event, String property, Object value ) {
    return notify( event, Collections.singletonMap( property, value ) );
  }

  public Object notify( String event, Map<String, ?> properties ) {
    V8Function listener = listeners.get( event );
    return listener != null ? listener.call( properties ) : null;
  }
}
