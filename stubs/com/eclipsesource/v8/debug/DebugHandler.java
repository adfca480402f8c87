// Stand-in for the JavaScript engine's debug handler: breakpoints and steps over Rhino's debug API.
// Lines are 0-based here and 1-based in Rhino.
package com.eclipsesource.v8.debug;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class DebugHandler implements Debugger {

  private final List<BreakHandler> breakHandlers = new CopyOnWriteArrayList<>();
  private final Map<Integer, Object[]> breakpoints = new ConcurrentHashMap<>();
  private final Map<String, String> scriptSources = new ConcurrentHashMap<>();
  private int nextBreakpointId = 1;
  private int depth;
  private int stepDepth;
  private StepAction stepAction;

  public void addBreakHandler( BreakHandler handler ) {
    breakHandlers.add( handler );
  }

  public void removeBreakHandler( BreakHandler handler ) {
    breakHandlers.remove( handler );
  }

  public synchronized int setScriptBreakpoint( String scriptName, int lineNumber ) {
    int id = nextBreakpointId++;
    breakpoints.put( id, new Object[]{ scriptName, lineNumber } );
    return id;
  }

  public void clearBreakPoint( int breakpointId ) {
    breakpoints.remove( breakpointId );
  }

  public String getScriptSource( String scriptName ) {
    return scriptSources.get( scriptName );
  }

  @Override
  public void handleCompilationDone( Context context, DebuggableScript script, String source ) {
    if( script.isTopLevel() && script.getSourceName() != null ) {
      scriptSources.put( script.getSourceName(), source );
    }
  }

  @Override
  public DebugFrame getFrame( Context context, final DebuggableScript script ) {
    return new DebugFrame() {
      @Override
      public void onEnter( Context context, Scriptable activation, Scriptable thisObj, Object[] args ) {
        depth++;
      }

      @Override
      public void onExit( Context context, boolean byThrow, Object resultOrException ) {
        depth--;
      }

      @Override
      public void onLineChange( Context context, int lineNumber ) {
        // Unlike J2V8, where a break handler gets the execution state and asks for a step by
        // calling prepareStep on it, this stub takes the step from each handler's return value:
        // the last non-null answer wins and saves the current call depth for isStepDone, while all
        // nulls clear stepping and let the script run on.
        if( isBreakpoint( script.getSourceName(), lineNumber - 1 ) || isStepDone() ) {
          stepAction = null;
          for( BreakHandler handler : breakHandlers ) {
            StepAction next = handler.onBreak( script.getSourceName(), lineNumber - 1 );
            if( next != null ) {
              stepAction = next;
              stepDepth = depth;
            }
          }
        }
      }

      @Override
      public void onExceptionThrown( Context context, Throwable exception ) {
      }

      @Override
      public void onDebuggerStatement( Context context ) {
      }
    };
  }

  private boolean isBreakpoint( String scriptName, int lineNumber ) {
    for( Object[] breakpoint : breakpoints.values() ) {
      if( Objects.equals( breakpoint[ 0 ], scriptName ) && breakpoint[ 1 ].equals( lineNumber ) ) {
        return true;
      }
    }
    return false;
  }

  private boolean isStepDone() {
    return stepAction == StepAction.STEP_IN
           || stepAction == StepAction.STEP_NEXT && depth <= stepDepth
           || stepAction == StepAction.STEP_OUT && depth < stepDepth;
  }
}
