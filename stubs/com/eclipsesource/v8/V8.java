// Stand-in for the JavaScript engine the app was built for: only what this project calls, running
// the scripts on Rhino in interpreted mode. Not the engine itself.
package com.eclipsesource.v8;

import com.eclipsesource.v8.debug.DebugHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

public class V8 {

  private final ScriptableObject scope;
  private DebugHandler debugHandler;

  private V8() {
    Context context = enter();
    try {
      scope = context.initStandardObjects();
    } finally {
      Context.exit();
    }
  }

  public static V8 createV8Runtime() {
    return new V8();
  }

  public Object executeScript( String source, String name ) {
    Context context = enter();
    try {
      return toJava( context.evaluateString( scope, source, name, 1, null ) );
    } finally {
      Context.exit();
    }
  }

  /**
   * The callback receives the arguments as plain Java values such as strings, lists, maps and
   * function handles, unlike J2V8, which passes the receiver and a V8Array of parameters.
   */
  public void registerJavaMethod( final JavaCallback callback, String name ) {
    scope.put( name, scope, new BaseFunction() {
      @Override
      public Object call( Context context, Scriptable callScope, Scriptable thisObj, Object[] args ) {
        Object[] javaArgs = new Object[ args.length ];
        for( int i = 0; i < args.length; i++ ) {
          javaArgs[ i ] = toJava( args[ i ] );
        }
        return toJavaScript( context, callback.invoke( javaArgs ) );
      }
    } );
  }

  public DebugHandler createDebugHandler() {
    debugHandler = new DebugHandler();
    return debugHandler;
  }

  Object call( Function function, Object[] args ) {
    Context context = enter();
    try {
      Object[] jsArgs = new Object[ args.length ];
      for( int i = 0; i < args.length; i++ ) {
        jsArgs[ i ] = toJavaScript( context, args[ i ] );
      }
      return toJava( function.call( context, scope, scope, jsArgs ) );
    } finally {
      Context.exit();
    }
  }

  private Context enter() {
    Context context = Context.enter();
    context.setOptimizationLevel( -1 );
    context.setLanguageVersion( Context.VERSION_ES6 );
    context.setGeneratingDebug( true );
    context.setDebugger( debugHandler, null );
    return context;
  }

  private Object toJava( Object value ) {
    if( value == null || value instanceof Undefined ) {
      return null;
    } else if( value instanceof CharSequence ) {
      return value.toString();
    } else if( value instanceof NativeArrayBuffer ) {
      return new V8ArrayBuffer( ByteBuffer.wrap( ( ( NativeArrayBuffer )value ).getBuffer() ) );
    } else if( value instanceof Function ) {
      return new V8Function( this, ( Function )value );
    } else if( value instanceof NativeArray ) {
      List<Object> list = new ArrayList<>();
      for( Object item : ( NativeArray )value ) {
        list.add( toJava( item ) );
      }
      return list;
    } else if( value instanceof Wrapper ) {
      return ( ( Wrapper )value ).unwrap();
    } else if( value instanceof Scriptable ) {
      Scriptable object = ( Scriptable )value;
      Map<String, Object> map = new LinkedHashMap<>();
      for( Object id : object.getIds() ) {
        map.put( id.toString(), toJava( ScriptableObject.getProperty( object, id.toString() ) ) );
      }
      return map;
    }
    return value;
  }

  private Object toJavaScript( Context context, Object value ) {
    if( value instanceof Map ) {
      Scriptable object = context.newObject( scope );
      for( Map.Entry<?, ?> entry : ( ( Map<?, ?> )value ).entrySet() ) {
        object.put( entry.getKey().toString(), object, toJavaScript( context, entry.getValue() ) );
      }
      return object;
    } else if( value instanceof List ) {
      List<?> list = ( List<?> )value;
      Object[] items = new Object[ list.size() ];
      for( int i = 0; i < items.length; i++ ) {
        items[ i ] = toJavaScript( context, list.get( i ) );
      }
      return context.newArray( scope, items );
    } else if( value instanceof V8Function ) {
      return ( ( V8Function )value ).function;
    }
    return Context.javaToJS( value, scope );
  }
}
