// Stand-in for the JavaScript engine's break callback: called on the script's thread when a
// breakpoint or a step stops at a line (0-based); the answer is the next step, or null to run on.
package com.eclipsesource.v8.debug;

public interface BreakHandler {

  StepAction onBreak( String scriptName, int lineNumber );
}
