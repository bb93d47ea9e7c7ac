/*
 * Builds a labelled input from XML attributes: a horizontal row with an optional left icon, an
 * EditText stacked with an error TextView, optional password-strength text and icon and an
 * optional right icon, above a 1 px underline. editModel picks the behaviour: 0 turns the right
 * icon into a clear button shown only while there is text, and 1 makes a password field whose
 * right icon toggles plain-text display. In password mode, a password icon attribute together with
 * RegionManager.isChina() adds a live strength indicator. showError swaps the field for the
 * shaking error text and restores it through handler 1.5 s after the shake.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.util.ScreenUtils;

public class EdittextLayout extends LinearLayout {
    private EditText edittext;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private View lineView;
    private TextView errorText;
    private ImageView passwordTypeIcon;
    private TextView passwordTypeText;
    private Context context;
    /**
     * Created with the looper of the constructing thread; showError posts its delayed restore step
     * to it.
     */
    Handler handler = new Handler();
    private OnPasswordEyeClickListener eyeClickListener;

    public EdittextLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EdittextLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.setOrientation(VERTICAL);
        this.setMinimumHeight(ScreenUtils.dpToPx(47));

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EdittextLayout);
        String hint = typedArray.getString(R.styleable.EdittextLayout_etl_d_hint);
        String errormessage = typedArray.getString(R.styleable.EdittextLayout_etl_a_errorMessage);

        Drawable leftDrawable = typedArray.getDrawable(R.styleable.EdittextLayout_etl_f_leftIcon);
        Drawable rightDrawable = typedArray.getDrawable(R.styleable.EdittextLayout_etl_i_rightIcon);
        Drawable errorDrawable = typedArray.getDrawable(R.styleable.EdittextLayout_etl_c_errorIcon);
        Drawable passwordDrawable = typedArray.getDrawable(R.styleable.EdittextLayout_etl_h_passwordIcon);

        int editHintTextColor = typedArray.getColor(R.styleable.EdittextLayout_etl_e_hintTextColor, getResources().getColor(R.color.black40));
        int lineViewColor = typedArray.getColor(R.styleable.EdittextLayout_etl_g_lineColor, getResources().getColor(R.color.black30));
        int editTextColor = typedArray.getColor(R.styleable.EdittextLayout_etl_j_textColor, getResources().getColor(R.color.black90));
        int errorTextColor = typedArray.getColor(R.styleable.EdittextLayout_etl_b_errorTextColor, getResources().getColor(R.color.error_text));

        // 0, the default, makes the right icon a clear button; 1 makes a password field. Any other
        // value gets neither behaviour.
        int editModel = typedArray.getInt(R.styleable.EdittextLayout_etl_k_editModel, 0);

        // Every attribute value is read before recycling; the TypedArray must not be used
        // afterwards.
        typedArray.recycle();

        LinearLayout.LayoutParams lineLayoutParams = null;

        LinearLayout editLinearLayout = new LinearLayout(context);
        editLinearLayout.setOrientation(HORIZONTAL);  //edittext的布局方向水平

        int spacing = ScreenUtils.dpToPx(5);
        if (leftDrawable != null) {
            leftIcon = new ImageView(context);
            leftIcon.setImageDrawable(leftDrawable);
            leftIcon.setPadding(0, spacing, spacing, spacing);
            editLinearLayout.addView(leftIcon);
        }

        edittext = new EditText(context);
        edittext.setHintTextColor(editHintTextColor);//设置hint颜色
        edittext.setSingleLine();

        if (!TextUtils.isEmpty(hint)) {
            edittext.setHint(hint);
        }
        edittext.setTextColor(editTextColor);   //设置输入框字体颜色
        edittext.setPadding(0, 0, 0, 0);
        edittext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        edittext.setBackgroundColor(getResources().getColor(R.color.transparent));

        // edittext and errorText share the same RelativeLayout slot and the same params, so
        // showError can switch which one is visible in place.
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(0, 0, 0, spacing);
        errorText = new TextView(context);
        errorText.setVisibility(GONE);
        errorText.setText(errormessage);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        errorText.setTextColor(errorTextColor);
        // Falls back to the built-in error icon when none is set.
        if (errorDrawable == null) {
            errorDrawable = getResources().getDrawable(R.drawable.ic_error);
        }
        errorText.setCompoundDrawablePadding(spacing);
        errorText.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
        rl.addView(edittext, rllp);
        rl.addView(errorText, rllp);

        // An explicit right icon always wins. Without one, mode 0 gets the clear icon and every
        // other mode leaves rightIcon null, so a password field then has no eye toggle.
        if (rightDrawable != null) {
            rightIcon = new ImageView(context);
            rightIcon.setImageDrawable(rightDrawable);
            rightIcon.setPadding(spacing, spacing, spacing, spacing);
        } else {
            if (editModel == 0) {
                rightIcon = new ImageView(context);
                rightIcon.setImageResource(R.drawable.ic_clear);
                rightIcon.setPadding(spacing, spacing, spacing, spacing);
            }
        }
        // Width 0 with weight 1 lets the input area take whatever width the icons leave.
        editLinearLayout.addView(rl, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Strength text and icon are built only when a password icon is given, and sit between the
        // input area and the right icon.
        if (passwordDrawable != null) {
            passwordTypeText = new TextView(context);
            passwordTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            passwordTypeText.setPadding(0, spacing, 0, spacing);
            passwordTypeIcon = new ImageView(context);
            passwordTypeIcon.setImageDrawable(passwordDrawable);
            passwordTypeIcon.setPadding(ScreenUtils.dpToPx(4), spacing, 0, spacing + ScreenUtils.dpToPx(6));
            editLinearLayout.addView(passwordTypeText);
            editLinearLayout.addView(passwordTypeIcon);
        }

        if (rightIcon != null) {
            editLinearLayout.addView(rightIcon);
        }

        lineView = new View(context);
        lineView.setBackgroundColor(lineViewColor);
        // This is the underline's 1 px height. The row itself gets weight 1 from editLayoutParams.
        lineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LayoutParams editLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Aligns the row's children to its bottom, just above the underline.
        editLinearLayout.setGravity(Gravity.BOTTOM);
        this.addView(editLinearLayout, editLayoutParams);
        this.addView(lineView, lineLayoutParams);

        if (editModel == 0) {
            // In mode 0 rightIcon is always set by this point. The field is still empty here, so
            // the clear icon starts INVISIBLE, which keeps its slot and stops the input width from
            // shifting when it appears.
            if (TextUtils.isEmpty(edittext.getText().toString())) {
                rightIcon.setVisibility(INVISIBLE);
            } else {
                rightIcon.setVisibility(VISIBLE);
            }
            rightIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the watcher below, which hides the icon again.
                    edittext.setText("");
                }
            });
            edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (TextUtils.isEmpty(edittext.getText().toString())) {
                        rightIcon.setVisibility(INVISIBLE);
                    } else {
                        rightIcon.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        if (editModel == 1) {
            // setTypeface follows each password input type because password variations switch the
            // field to a monospace font.
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edittext.setTypeface(Typeface.SANS_SERIF);
            if (rightIcon != null) {
                rightIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is told on every click, before the mode changes.
                        if (eyeClickListener != null) {
                            eyeClickListener.onEyeClick();
                        }
                        // The icon's selected state tracks the mode: selected means the password
                        // is shown as plain text.
                        if (rightIcon.isSelected()) {
                            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            edittext.setTypeface(Typeface.SANS_SERIF);
                            rightIcon.setSelected(false);
                        } else {
                            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            edittext.setTypeface(Typeface.SANS_SERIF);
                            rightIcon.setSelected(true);
                        }
                        // Puts the cursor back at the end after the input type change.
                        edittext.setSelection(edittext.getText().length());
                    }
                });
            }
            if (passwordTypeIcon != null) {
                // The strength icon starts hidden and the strength text empty; when
                // RegionManager.isChina() is false no watcher is added, so they stay that way.
                passwordTypeIcon.setVisibility(INVISIBLE);
                if (RegionManager.isChina()) {
                    edittext.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String password = edittext.getText().toString();
                            // Empty input hides both: GONE collapses the text's width, INVISIBLE
                            // keeps the icon's slot.
                            if (TextUtils.isEmpty(password)) {
                                passwordTypeText.setVisibility(GONE);
                                passwordTypeIcon.setVisibility(INVISIBLE);
                            } else {
                                // A password failing isValidPassword is always shown as weak.
                                // Otherwise strength 1 is strong (icon selected and enabled), 0 is
                                // medium (selected, not enabled) and any other value weak
                                // (neither), so the icon carries the level in those two states.
                                if (AccountUtils.isValidPassword(password)) {
                                    int strength = AccountUtils.checkPasswordStrength(password);
                                    if (strength == 1) {
                                        passwordTypeIcon.setSelected(true);
                                        passwordTypeIcon.setEnabled(true);
                                        passwordTypeText.setTextColor(getResources().getColor(R.color.color_23CA7A));
                                        passwordTypeText.setText(context.getString(R.string.account_passwordType_strong));
                                    } else if (strength == 0) {
                                        passwordTypeIcon.setSelected(true);
                                        passwordTypeIcon.setEnabled(false);
                                        passwordTypeText.setTextColor(getResources().getColor(R.color.color_FF9238));
                                        passwordTypeText.setText(context.getString(R.string.account_passwordType_medium));
                                    } else {
                                        passwordTypeIcon.setSelected(false);
                                        passwordTypeIcon.setEnabled(false);
                                        passwordTypeText.setTextColor(getResources().getColor(R.color.color_E42749));
                                        passwordTypeText.setText(context.getString(R.string.account_passwordType_weak));
                                    }
                                } else {
                                    passwordTypeIcon.setSelected(false);
                                    passwordTypeIcon.setEnabled(false);
                                    passwordTypeText.setTextColor(getResources().getColor(R.color.color_E42749));
                                    passwordTypeText.setText(context.getString(R.string.account_passwordType_weak));
                                }
                                passwordTypeText.setVisibility(VISIBLE);
                                passwordTypeIcon.setVisibility(VISIBLE);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
            }
        }
    }

    public void setOnPasswordEyeClickListener(OnPasswordEyeClickListener listener) {
        this.eyeClickListener = listener;
    }

    public interface OnPasswordEyeClickListener {
        void onEyeClick();
    }

    public EditText getEdittext() {
        return edittext;
    }

    /**
     * Null when no left icon attribute is set.
     */
    public ImageView getLeftIcon() {
        return leftIcon;
    }

    public View getLineView() {
        return lineView;
    }

    /**
     * Null unless a password icon attribute was given.
     */
    public ImageView getPasswordTypeIcon() {
        return passwordTypeIcon;
    }
    /**
     * Null when no right icon attribute is set and editModel is not 0.
     */
    public ImageView getRightIcon() {
        return rightIcon;
    }

    public void showError(String message) {
        // A null message keeps the current text, which starts as the errorMessage attribute.
        if (message != null) {
            this.errorText.setText(message);
        }
        // Focus moves to the layout while the error shows; the restore step gives it back to the
        // field.
        this.setFocusable(true);
        this.requestFocus();
        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_h);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // For the length of the shake the error text replaces the field in the same slot.
                errorText.setVisibility(View.VISIBLE);
                edittext.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The error stays 1500 ms after the shake ends, then the field returns and regains
                // focus. Each call schedules its own restore and earlier pending ones are not
                // removed, so a second call soon after the first can be cut short by the first
                // call's restore.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorText.clearAnimation();
                        errorText.setVisibility(View.GONE);
                        edittext.setVisibility(View.VISIBLE);
                        edittext.setFocusable(true);
                        edittext.requestFocus();
                    }
                }, 1500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        errorText.startAnimation(shakeAnimation);
    }
}
