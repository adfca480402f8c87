// Stand-in for the JavaScript engine's function handle, calling a Rhino function.
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;

public class V8Function {

  private final V8 runtime;
  final Function function;

  V8Function( V8 runtime, Function function ) {
    this.runtime = runtime;
    this.function = function;
  }

  public Object call( Object... args ) {
    return runtime.call( function, args );
  }
}
