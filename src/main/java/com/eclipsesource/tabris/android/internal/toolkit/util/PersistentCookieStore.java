/*
 * Wraps an in-memory store from a fresh CookieManager and adds a map of absolute expiry times in
 * milliseconds. The constructor loads the saved JSON list through load. add, remove and removeAll
 * each change the in-memory store first and then call save, which writes the whole list again.
 * Reads go straight to the wrapped store.
 */
package com.eclipsesource.tabris.android.internal.toolkit.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CookieStore kept in SharedPreferences: each change is written through, and a new store loads
 * the cookies again with the lifetime they have left.
 */
public class PersistentCookieStore implements CookieStore {

  private static final String COOKIES = "cookies";

  private final CookieStore store = new CookieManager().getCookieStore();
  /**
   * Holds the absolute expiry per cookie, or -1 for a session cookie. Keys compare by HttpCookie
   * equality, so a cookie with the same name, domain and path updates the existing entry.
   */
  private final Map<HttpCookie, Long> expiries = new ConcurrentHashMap<>();
  private final SharedPreferences preferences;

  public PersistentCookieStore( Context context ) {
    preferences = context.getSharedPreferences( "tabris.cookies", Context.MODE_PRIVATE );
    try {
      JSONArray cookies = new JSONArray( preferences.getString( COOKIES, "[]" ) );
      for( int i = 0; i < cookies.length(); i++ ) {
        load( cookies.getJSONObject( i ) );
      }
    } catch( JSONException e ) {
      preferences.edit().remove( COOKIES ).apply();
    }
  }

  private void load( JSONObject json ) throws JSONException {
    long expiry = json.getLong( "expiry" );
    // Turns the stored expiry into seconds left: 90,500 ms ahead gives 90. With less than a second
    // left the result is 0, and the cookie is skipped.
    long maxAge = expiry < 0 ? -1 : ( expiry - System.currentTimeMillis() ) / 1000;
    if( expiry < 0 || maxAge > 0 ) {
      HttpCookie cookie = new HttpCookie( json.getString( "name" ), json.getString( "value" ) );
      // optString with a null fallback restores the nulls that save left out, since JSONObject.put
      // drops a key whose value is null.
      cookie.setDomain( json.optString( "domain", null ) );
      cookie.setPath( json.optString( "path", null ) );
      cookie.setSecure( json.getBoolean( "secure" ) );
      cookie.setHttpOnly( json.getBoolean( "httpOnly" ) );
      cookie.setVersion( json.getInt( "version" ) );
      cookie.setMaxAge( maxAge );
      store.add( URI.create( json.getString( "uri" ) ), cookie );
      expiries.put( cookie, expiry );
    }
  }

  private void save() {
    JSONArray cookies = new JSONArray();
    try {
      for( URI uri : store.getURIs() ) {
        for( HttpCookie cookie : store.get( uri ) ) {
          // A cookie with no recorded expiry is saved with -1, as a session cookie.
          Long expiry = expiries.get( cookie );
          cookies.put( new JSONObject()
            .put( "uri", uri.toString() )
            .put( "name", cookie.getName() )
            .put( "value", cookie.getValue() )
            .put( "domain", cookie.getDomain() )
            .put( "path", cookie.getPath() )
            .put( "secure", cookie.getSecure() )
            .put( "httpOnly", cookie.isHttpOnly() )
            .put( "version", cookie.getVersion() )
            .put( "expiry", expiry != null ? expiry : -1 ) );
        }
      }
    } catch( JSONException e ) {
      throw new IllegalStateException( e );
    }
    // apply writes the preferences asynchronously, and the new JSON text replaces the whole
    // previous list.
    preferences.edit().putString( COOKIES, cookies.toString() ).apply();
  }

  @Override
  public void add( URI uri, HttpCookie cookie ) {
    store.add( uri, cookie );
    // Converts max-age in seconds to an absolute time: 60 at time T gives T + 60,000 ms. A
    // negative max-age marks a session cookie with -1.
    expiries.put( cookie, cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000 );
    save();
  }

  @Override
  public List<HttpCookie> get( URI uri ) {
    return store.get( uri );
  }

  @Override
  public List<HttpCookie> getCookies() {
    return store.getCookies();
  }

  @Override
  public List<URI> getURIs() {
    return store.getURIs();
  }

  @Override
  public boolean remove( URI uri, HttpCookie cookie ) {
    boolean removed = store.remove( uri, cookie );
    save();
    return removed;
  }

  @Override
  public boolean removeAll() {
    boolean removed = store.removeAll();
    expiries.clear();
    save();
    return removed;
  }
}
