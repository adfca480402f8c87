/*
 * Finds the TabrisActivity behind a view by unwrapping ContextWrapper base contexts until it
 * reaches one.
 */
package com.eclipsesource.tabris.android.internal.toolkit.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.eclipsesource.tabris.android.TabrisActivity;

public class ActivityUtil {

  public static TabrisActivity getTabrisActivity( View view ) {
    Context context = view.getContext();
    while( !( context instanceof TabrisActivity ) && context instanceof ContextWrapper ) {
      context = ( ( ContextWrapper )context ).getBaseContext();
    }
    // If the chain ends in another kind of context, the cast throws ClassCastException; a null
    // base context ends the loop and null is returned.
    return ( TabrisActivity )context;
  }
}
