/*
 * A single-line text field for the remote toolkit that turns off suggestions by default and lets
 * the remote side choose the action of the keyboard's enter key. It keeps the keepFocus and
 * focusChanging values that FocusTrackingListener reads and writes. Selection changes made by the
 * user are sent to the remote object as "select" events, while a change caused by setSelection is
 * held back. The keyboard appearance mode decides whether the soft keyboard opens when the field
 * gains focus.
 */
package com.eclipsesource.tabris.android.internal.toolkit.view;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.eclipsesource.tabris.android.RemoteObject;
import com.eclipsesource.tabris.android.TabrisActivity;
import com.eclipsesource.tabris.android.internal.toolkit.util.ActivityUtil;
import com.eclipsesource.tabris.android.internal.toolkit.util.MeasureUtil;

import java.util.Arrays;

public class TextInput extends AppCompatEditText implements FocusTarget {
  /**
   * Plain text class with the no-suggestions flag, set by both constructors.
   */
  public final static int DEFAULT_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
  /**
   * Keeps the keyboard from switching to its fullscreen extract editor.
   */
  static final int DEFAULT_IME_OPTIONS = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

  /**
   * EditorInfo.IME_NULL means no custom enter key action was chosen.
   */
  private int enterKeyAction;
  private boolean keepFocus;
  private FocusChanging focusChanging;
  private KeyboardAppearanceMode keyboardAppearanceMode;
  /**
   * Set by setSelection so that the next onSelectionChanged is not reported; each
   * onSelectionChanged clears it again.
   */
  private boolean expectingProgrammaticEvent;

  public TextInput(Context context) {
    this(context, null);
  }

  public TextInput(Context context, AttributeSet attrs) {
    super(context, attrs);
    setSingleLine(true);
    setGravity(Gravity.TOP);
    setEnterKeyAction(EditorInfo.IME_NULL);
    setInputType(DEFAULT_INPUT_TYPE);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(
        MeasureUtil.unconstrainWidthMeasureSpec(this, widthMeasureSpec),
        MeasureUtil.unconstrainHeightMeasureSpec(this, heightMeasureSpec));
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection connection = super.onCreateInputConnection(outAttrs);
    // Applies the custom action only when the chosen action shares bits with the action region set
    // by the superclass; for example, a region of IME_ACTION_DONE (6) with IME_ACTION_SEND (4)
    // gives 6 & 4 = 4, so the region is replaced by SEND.
    if (enterKeyAction != EditorInfo.IME_NULL) {
      int imeActionRegion = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
      if ((enterKeyAction & imeActionRegion) != 0) {
        // The XOR with the region's own bits clears exactly those bits, so the new action is not
        // merged with the old one.
        outAttrs.imeOptions ^= imeActionRegion;
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | enterKeyAction;
      }
      if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
        // Clearing this flag lets the keyboard offer the action on the enter key rather than
        // suppressing it.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
      }
    }
    return connection;
  }

  @Override
  public boolean getKeepFocus() {
    return keepFocus;
  }

  @Override
  public void setKeepFocus(boolean keepFocus) {
    this.keepFocus = keepFocus;
  }

  @Override
  public FocusChanging getFocusChanging() {
    return focusChanging;
  }

  @Override
  public void setFocusChanging(FocusChanging focusChanging) {
    this.focusChanging = focusChanging;
  }

  public void setEnterKeyAction(int enterKeyAction) {
    this.enterKeyAction = enterKeyAction;
    // The action is combined with the default options, so IME_NULL (0) leaves just the defaults.
    setImeOptions(DEFAULT_IME_OPTIONS | enterKeyAction);
  }

  @Override
  public void setSelection(int start, int stop) {
    // Raised before the superclass call, because that call can trigger onSelectionChanged, which
    // must see the flag.
    expectingProgrammaticEvent = true;
    super.setSelection(start, stop);
  }

  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    TabrisActivity activity = ActivityUtil.getTabrisActivity(this);
    RemoteObject remoteObject = activity.getRemoteObject(this);
    if (remoteObject != null && !expectingProgrammaticEvent) {
      remoteObject.notify("select", "selection", Arrays.asList(selStart, selEnd));
    }
    // Cleared on every call, so at most one selection change after setSelection is held back.
    expectingProgrammaticEvent = false;
  }

  public KeyboardAppearanceMode getKeyboardAppearanceMode() {
    return keyboardAppearanceMode;
  }

  public void setKeyboardAppearanceMode(KeyboardAppearanceMode keyboardAppearanceMode) {
    // Below API level 21, the call is ignored and the stored mode stays unchanged; a null mode is
    // stored but leaves the show-on-focus setting as it was.
    if (Build.VERSION.SDK_INT >= 21) {
      this.keyboardAppearanceMode = keyboardAppearanceMode;
      if (keyboardAppearanceMode == KeyboardAppearanceMode.ON_TOUCH || keyboardAppearanceMode == KeyboardAppearanceMode.ON_FOCUS) {
        setShowSoftInputOnFocus(true);
      } else if (keyboardAppearanceMode == KeyboardAppearanceMode.NEVER) {
        setShowSoftInputOnFocus(false);
      }
    }
  }

  public enum KeyboardAppearanceMode {
    NEVER("never"), ON_TOUCH("ontouch"), ON_FOCUS("onfocus");

    private String id;

    KeyboardAppearanceMode(String id) {
      this.id = id;
    }

    /**
     * Matches the lowercase id strings; an unknown or null string gives null.
     */
    public static KeyboardAppearanceMode find(String keyboardAppearance) {
      for (KeyboardAppearanceMode mode : values()) {
        if (mode.id.equals(keyboardAppearance)) {
          return mode;
        }
      }
      return null;
    }
  }
}
