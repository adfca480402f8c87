/*
 * Touch listener that returns false for every event, so it consumes none and the view's normal
 * touch handling still runs.
 */
package com.eclipsesource.tabris.android.internal.toolkit.view;

import android.view.MotionEvent;
import android.view.View;

public class TabrisOnTouchListenerAdapter implements View.OnTouchListener {

  @Override
  public boolean onTouch( View view, MotionEvent event ) {
    return false;
  }
}
