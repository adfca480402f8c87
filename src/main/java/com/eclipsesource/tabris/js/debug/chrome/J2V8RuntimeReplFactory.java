/*
 * Supplies Stetho's console REPL with instances that evaluate DevTools console expressions through
 * whichever JavaScript evaluator is currently set.
 */
package com.eclipsesource.tabris.js.debug.chrome;

import com.eclipsesource.tabris.android.debug.IJavaScriptEvaluator;
import com.facebook.stetho.inspector.console.RuntimeRepl;
import com.facebook.stetho.inspector.console.RuntimeReplFactory;

public class J2V8RuntimeReplFactory implements RuntimeReplFactory {

  private IJavaScriptEvaluator javaScriptEvaluator;

  public void setJavaScriptEvaluator( IJavaScriptEvaluator javaScriptEvaluator ) {
    this.javaScriptEvaluator = javaScriptEvaluator;
  }

  @Override
  public RuntimeRepl newInstance() {
    return new RuntimeRepl() {
      @Override
      public Object evaluate( String expression ) {
        // The evaluator field is read at each evaluation, so a REPL created earlier picks up a
        // later evaluator; with none set, it returns an explanatory string instead of failing.
        return javaScriptEvaluator != null
          ? javaScriptEvaluator.evaluate( expression, null )
          : "No JavaScript execution environment available";
      }
    };
  }
}
