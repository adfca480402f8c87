/*
 * Tracks which remote-backed widget holds the focus and reports "focus" and "blur" to the remote
 * objects as touches and focus gains arrive. Both onTouch and onFocusChange feed
 * handleFocusChange, which compares the touched or focused view with the one tracked in
 * previousId. Touching a widget that is no FocusTarget drops the focus from the previous target,
 * unless that previous target is a TextInput with keepFocus set. Dropping the focus moves it to
 * the activity's root layout and hides the soft keyboard.
 */
package com.eclipsesource.tabris.android.internal.toolkit.view;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.eclipsesource.tabris.android.RemoteObject;
import com.eclipsesource.tabris.android.TabrisActivity;

public class FocusTrackingListener extends TabrisOnTouchListenerAdapter implements View.OnFocusChangeListener {

  private String previousId;
  /**
   * Id of the object last reported as losing focus, so removeFocus(View) does not report the same
   * loss twice; it is cleared once that object is focused again.
   */
  private String lastFocusLostId;
  /**
   * Cached answer to whether the previous target keeps its focus: null means not yet worked out,
   * and it is worked out at most once per touch gesture.
   */
  private Boolean previousKeepsFocus;
  private final TabrisActivity activity;
  private InputMethodManager imm;

  public FocusTrackingListener(TabrisActivity activity) {
    this.activity = activity;
    imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Move events are ignored, while down, up and other actions are handled; a down event starts a
    // new gesture, so the keep-focus answer is worked out afresh.
    if (event.getAction() != MotionEvent.ACTION_MOVE) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        previousKeepsFocus = null;
      }
      handleFocusChange(view);
    }
    // Returning false leaves the event unconsumed, so the touched view still gets its normal touch
    // handling.
    return false;
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // Only gains are handled here; losses are worked out from the gain of another view or through
    // removeFocus.
    if (hasFocus) {
      handleFocusChange(view);
    }
  }

  /**
   * Reports the blur only when the view really has focus, belongs to a remote object and its loss
   * has not already been reported; then it clears the tracking and moves the focus away.
   */
  public void removeFocus(View focusedView) {
    if (focusedView.hasFocus()) {
      RemoteObject remoteObject = activity.getRemoteObject(focusedView);
      if (remoteObject != null && !remoteObject.getId().equals(lastFocusLostId)) {
        notifyFocusChange(remoteObject.getId(), false);
        removeFocus();
      }
    }
  }

  private void handleFocusChange(View currentFocusTarget) {
    RemoteObject remoteObject = activity.getRemoteObject(currentFocusTarget);
    if (remoteObject != null) {
      String currentFocusId = remoteObject.getId();
      // This local shadows the field: it is the boolean result, while the field keeps the cached,
      // nullable value.
      boolean previousKeepsFocus = updatePreviousKeepsFocus(currentFocusId);

      if (!previousKeepsFocus && isFocusableTarget(getPreviousView()) && !isFocusableTarget(currentFocusTarget)) {
        // A widget that is no focus target, a native button for example, was touched: remove the focus from the
        // previous focus target, unless it keeps its focus
        notifyOfFocusChange(currentFocusId);
        removeFocus();
      } else if (!previousKeepsFocus || isFocusableTarget(currentFocusTarget)) {
        notifyOfFocusChange(currentFocusId);
        previousId = currentFocusId;
        this.previousKeepsFocus = null;
        // Focused again, so its next loss is reported.
        if (currentFocusId.equals(lastFocusLostId)) {
          lastFocusLostId = null;
        }
      }
    } else {
      // A view with no remote object ends the tracking, so the next target is treated as the first
      // one.
      previousId = null;
      previousKeepsFocus = null;
    }
  }

  private boolean updatePreviousKeepsFocus(String currentFocusId) {
    View previousView = getPreviousView();
    // Computed only when nothing is cached, the previous view is a FocusTarget and the new id
    // differs; for example, a previous TextInput with keepFocus true and a touched button cache
    // true until the next down event.
    if (previousKeepsFocus == null && isFocusableTarget(previousView) && !currentFocusId.equals(previousId)) {
      previousKeepsFocus = previousView instanceof TextInput && ((TextInput) previousView).getKeepFocus();
    }
    return previousKeepsFocus != null && previousKeepsFocus;
  }

  private View getPreviousView() {
    return previousId != null ? activity.getWidgetToolkit().getObjectRegistry().getObject(previousId, View.class) : null;
  }

  private void removeFocus() {
    previousId = null;
    previousKeepsFocus = null;
    // Requesting focus on the root layout takes it from the widget, and that window token is then
    // used to hide the keyboard.
    activity.getRootLayout().requestFocus();
    imm.hideSoftInputFromWindow(activity.getRootLayout().getWindowToken(), 0);
  }

  private boolean isFocusableTarget(View focusedView) {
    return focusedView instanceof FocusTarget;
  }

  private void notifyOfFocusChange(String currentFocusId) {
    // Sends events only for a switch between two different ids, so when no target is tracked yet,
    // nothing is sent.
    if (previousId != null && !previousId.equals(currentFocusId)) {
      notifyFocusChange(previousId, false);
      notifyFocusChange(currentFocusId, true);
    }
  }

  private void notifyFocusChange(final String objectId, boolean focusGain) {
    RemoteObject remoteObject = activity.getRemoteObject(objectId);
    if (remoteObject != null) {
      if (!focusGain) {
        lastFocusLostId = objectId;
      }
      View view = activity.getObject(objectId, View.class);
      // Marks the view with the direction of the change while the remote listeners run for "focus"
      // or "blur", and clears the mark to null afterwards.
      setFocusChanging(view, focusGain ? FocusTarget.FocusChanging.GAINING : FocusTarget.FocusChanging.LOOSING);
      remoteObject.notify(focusGain ? "focus" : "blur");
      updateSoftInputForAppearanceMode(focusGain, view);
      setFocusChanging(view, null);
    }
  }

  /**
   * Hides the soft input when a text input whose keyboard appearance mode is NEVER gains the focus.
   */
  private void updateSoftInputForAppearanceMode(boolean focusGain, View view) {
    if (focusGain && view instanceof TextInput) {
      if (((TextInput) view).getKeyboardAppearanceMode() == TextInput.KeyboardAppearanceMode.NEVER) {
        imm.hideSoftInputFromWindow(activity.getRootLayout().getWindowToken(), 0);
      }
    }
  }

  private void setFocusChanging(View view, FocusTarget.FocusChanging focusChanging) {
    if (isFocusableTarget(view)) {
      ((FocusTarget) view).setFocusChanging(focusChanging);
    }
  }

  /**
   * Test hooks that set or read the tracked id and swap the input method manager directly.
   */
  @VisibleForTesting
  void setPreviousId(String previousId) {
    this.previousId = previousId;
  }
  @VisibleForTesting
  public String getPreviousId() {
    return this.previousId;
  }

  @VisibleForTesting
  void setInputMethodManager(InputMethodManager imm) {
    this.imm = imm;
  }
}
