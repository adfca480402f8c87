// Stand-in for the JavaScript engine's step kinds, applied by DebugHandler over Rhino.
package com.eclipsesource.v8.debug;

public enum StepAction {
  STEP_NEXT, STEP_IN, STEP_OUT
}
