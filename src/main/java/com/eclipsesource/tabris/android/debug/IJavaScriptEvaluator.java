/*
 * Runs a script under a file name and returns its result.
 */
package com.eclipsesource.tabris.android.debug;

public interface IJavaScriptEvaluator {

  Object evaluate( String script, String fileName );
}
