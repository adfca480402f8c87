/*
 * Maps each id to a native object and its RemoteObject, in two parallel maps that register fills
 * together. Lookups go by id, by class or by object identity, and each returns null when nothing
 * matches.
 */
package com.eclipsesource.tabris.android.internal.toolkit;

import com.eclipsesource.tabris.android.RemoteObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectRegistry {

  /**
   * Insertion order is kept, so getObjectByClass returns the earliest registered instance of a
   * type.
   */
  private final Map<String, Object> objects = new LinkedHashMap<>();
  private final Map<String, RemoteObject> remoteObjects = new LinkedHashMap<>();

  /**
   * Registering an id again replaces both entries.
   */
  public void register( String id, Object object, RemoteObject remoteObject ) {
    objects.put( id, object );
    remoteObjects.put( id, remoteObject );
  }

  public <T> T getObject( String id, Class<T> type ) {
    Object object = objects.get( id );
    return type.isInstance( object ) ? type.cast( object ) : null;
  }

  public <T> T getObjectByClass( Class<T> type ) {
    for( Object object : objects.values() ) {
      if( type.isInstance( object ) ) {
        return type.cast( object );
      }
    }
    return null;
  }

  public RemoteObject getRemoteObject( String id ) {
    return id != null ? remoteObjects.get( id ) : null;
  }

  public RemoteObject getRemoteObject( Object object ) {
    for( Map.Entry<String, Object> entry : objects.entrySet() ) {
      // Compares by identity, scanning in registration order; a null object matches nothing.
      if( object != null && entry.getValue() == object ) {
        return remoteObjects.get( entry.getKey() );
      }
    }
    return null;
  }
}
