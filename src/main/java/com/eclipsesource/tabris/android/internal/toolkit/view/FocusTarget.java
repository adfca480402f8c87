/*
 * Lets a view carry a keep-focus flag and record which way its focus is changing.
 */
package com.eclipsesource.tabris.android.internal.toolkit.view;

public interface FocusTarget {

  enum FocusChanging {
    GAINING, LOOSING
  }

  boolean getKeepFocus();

  void setKeepFocus( boolean keepFocus );

  FocusChanging getFocusChanging();

  void setFocusChanging( FocusChanging focusChanging );
}
