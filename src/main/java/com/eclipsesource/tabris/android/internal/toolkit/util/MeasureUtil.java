/*
 * Relaxes the measure spec on each axis where a view's layout params say WRAP_CONTENT and leaves
 * every other spec untouched.
 */
package com.eclipsesource.tabris.android.internal.toolkit.util;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

public class MeasureUtil {

  public static int unconstrainWidthMeasureSpec( View view, int measureSpec ) {
    LayoutParams layoutParams = view.getLayoutParams();
    return unconstrain( layoutParams != null && layoutParams.width == LayoutParams.WRAP_CONTENT, measureSpec );
  }

  public static int unconstrainHeightMeasureSpec( View view, int measureSpec ) {
    LayoutParams layoutParams = view.getLayoutParams();
    return unconstrain( layoutParams != null && layoutParams.height == LayoutParams.WRAP_CONTENT, measureSpec );
  }

  private static int unconstrain( boolean wrapContent, int measureSpec ) {
    // Keeps the size but switches the mode to UNSPECIFIED, so a view given an AT_MOST 300 spec may
    // measure itself larger than 300. Views without layout params keep the original spec.
    return wrapContent ? MeasureSpec.makeMeasureSpec( MeasureSpec.getSize( measureSpec ), MeasureSpec.UNSPECIFIED ) : measureSpec;
  }
}
