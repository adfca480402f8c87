// Stand-in for the JavaScript engine's Java callback: receives the call's arguments as Java values.
package com.eclipsesource.v8;

public interface JavaCallback {

  Object invoke( Object[] args );
}
