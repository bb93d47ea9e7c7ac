/*
 * The password builder is the only state. Soft-keyboard input arrives through the input
 * connection's commitText and deleteSurroundingText, and hardware keys through onKeyDown. Both
 * paths go into addDigit and deleteDigit, which redraw the boxes and then notify the listener.
 * setPassword and clearPassword write the same buffer directly. The boxes show only dots, never
 * the digits.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.util.ScreenUtils;

/**
 * A row of four boxes for a numeric PIN typed on the soft keyboard. A click focuses the row and
 * opens the keyboard. Each digit or deletion calls onPasswordChanged; the fourth digit also calls
 * onMaxLength with the whole PIN. clearPassword empties the boxes and calls onPasswordCleared.
 * While disabled, key input is ignored.
 */
public class PassWordLayout extends LinearLayout {
    private static final int MAX_LENGTH = 4;

    /**
     * Holds at most MAX_LENGTH characters; addDigit and setPassword both keep that limit.
     */
    private final StringBuilder password = new StringBuilder();
    private final TextView[] boxes = new TextView[MAX_LENGTH];
    private PasswordChangeListener pwdChangeListener;

    public PassWordLayout(Context context) {
        this(context, null);
    }

    public PassWordLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PassWordLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Focus is needed for requestFocus in showKeyboard to succeed and for the keyboard to
        // attach to this view.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Each box is 48dp with 8dp margins on every side, so each takes 64dp across and the row
        // 256dp.
        int size = ScreenUtils.dpToPx(48);
        int margin = ScreenUtils.dpToPx(8);
        for (int i = 0; i < MAX_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            box.setTextColor(Color.parseColor("#FF323643"));
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(Color.WHITE);
            frame.setStroke(ScreenUtils.dpToPx(1), Color.parseColor("#FF9DA0A6"));
            box.setBackground(frame);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(box, params);
            boxes[i] = box;
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });
    }

    public void setPwdChangeListener(PasswordChangeListener listener) {
        this.pwdChangeListener = listener;
    }

    /**
     * Shows the given PIN in the boxes without calling the listener; digits past the fourth are
     * dropped.
     */
    public void setPassword(String pwd) {
        password.setLength(0);
        if (pwd != null) {
            // Text longer than four characters is cut, e.g. "123456" becomes "1234".
            password.append(pwd.length() > MAX_LENGTH ? pwd.substring(0, MAX_LENGTH) : pwd);
        }
        updateBoxes();
    }

    public void clearPassword() {
        password.setLength(0);
        updateBoxes();
        if (pwdChangeListener != null) {
            pwdChangeListener.onPasswordCleared();
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        // Focus comes first so that showSoftInput targets this view.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void updateBoxes() {
        for (int i = 0; i < MAX_LENGTH; i++) {
            // Only the count is shown: with two characters, the first two boxes get a dot and the
            // last two are blank.
            boxes[i].setText(i < password.length() ? "\u25CF" : "");
        }
    }

    private void addDigit(char digit) {
        // Digits after the fourth are dropped without any callback.
        if (password.length() >= MAX_LENGTH) {
            return;
        }
        password.append(digit);
        updateBoxes();
        String pwd = password.toString();
        if (pwdChangeListener != null) {
            pwdChangeListener.onPasswordChanged(pwd);
            // onMaxLength follows onPasswordChanged, so the listener sees the change first;
            // neither is called without a listener.
            if (password.length() == MAX_LENGTH) {
                pwdChangeListener.onMaxLength(pwd);
            }
        }
    }

    private void deleteDigit() {
        // Deleting from an empty PIN does nothing and calls no listener.
        if (password.length() == 0) {
            return;
        }
        password.deleteCharAt(password.length() - 1);
        updateBoxes();
        if (pwdChangeListener != null) {
            pwdChangeListener.onPasswordChanged(password.toString());
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Marks this view as a text editor, so the input method asks it for an input connection.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Requests a numeric password keyboard with a Done action.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        // With fullEditor false there is no editable buffer here; typed text reaches the view only
        // through the overrides below.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Non-digits are skipped, e.g. committing "12a3" adds 1, 2 and 3. True is returned
                // even while disabled, so the input method treats the text as handled.
                if (isEnabled() && text != null) {
                    for (int i = 0; i < text.length(); i++) {
                        if (Character.isDigit(text.charAt(i))) {
                            addDigit(text.charAt(i));
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Each call removes one digit, whatever beforeLength is, e.g. 3 still removes one.
                if (isEnabled() && beforeLength > 0) {
                    deleteDigit();
                }
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled()) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // The digit key codes are consecutive, so the offset from KEYCODE_0 gives the
                // character, e.g. KEYCODE_7 gives '7'.
                addDigit((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                deleteDigit();
                return true;
            }
        }
        // Other keys, and every key while disabled, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    public interface PasswordChangeListener {
        void onPasswordCleared();

        void onPasswordChanged(String password);

        void onMaxLength(String password);
    }
}
