/*
 * Configurable confirm dialog with a title, a message, two buttons and optional custom content,
 * built through chained setters and then shown. onCreateView reads all settings once: it rewrites
 * URL spans in the message into spans that show a toast with the URL, fills in default button
 * labels, sizes the scroll area, and hides buttons according to listener, singleButton and the
 * custom views. Default button clicks go to listener, while clicks on the custom left and right
 * views go to itemListener. Settings changed after the view is built take effect only when the
 * view is created again.
 */
package com.syvolin.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvolin.base.R;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.view.AutofitScrollView;

public class SimpleDialog extends DialogFragment {


    /**
     * Receives default-button clicks; when it is null, only the right button is shown and the
     * dialog is made cancelable.
     */
    private OnDialogButtonClickListener listener;
    /**
     * Used only for clicks on the custom left and right views; the default buttons never call it.
     */
    private OnDialogButtonClickListener itemListener;
    private boolean singleButton = false;
    private boolean dismissOnClick = true;
    /**
     * Null means the system cancel and confirm strings are used, and onCreateView then writes that
     * default back into the field.
     */
    protected String leftText;
    protected String rightText;
    protected String title;
    /**
     * Kept as a CharSequence so a Spannable message keeps its spans, which onCreateView turns into
     * toast spans.
     */
    private CharSequence message;

    /**
     * These are colour resource ids, not colour values: 0 keeps the layout's colour, and any other
     * value is resolved through getResources().getColor.
     */
    private int leftTextColor;
    private int rightTextColor;

    private View rightCustomView = null;
    private View leftCustomView = null;
    /**
     * When set, this view replaces the scroll area's children, and the area may grow to the
     * screen's long side instead of half of it.
     */
    private View contentView;
    // 1 = center, 2 = right, anything else = left
    private int titleGravity = 0;
    // Message alignment set by setMessageStyle (same codes as titleGravity); -1 keeps the layout's
    private int messageStyle = -1;

    /**
     * dismissAllowingStateLoss lets a click that comes after state is saved still dismiss the
     * dialog without the state-loss exception; dispatch is by the two fixed button ids.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dismissOnClick) {
                SimpleDialog.this.dismissAllowingStateLoss();
            }
            if (listener == null) return;
            if (view.getId() == R.id.btnAntsDialogLeft) {//left button
                listener.onDialogLeftBtnClick(SimpleDialog.this);
            } else if (view.getId() == R.id.btnAntsDialogRight) {//right button
                listener.onDialogRightBtnClick(SimpleDialog.this);
            }
        }
    };

    public SimpleDialog() {
    }

    public static SimpleDialog createDefault() {
        return create(null);
    }

    public static SimpleDialog create(OnDialogButtonClickListener listener) {
        SimpleDialog antsDialog = new SimpleDialog();
        antsDialog.setListener(listener);
        // Retained across configuration changes, so the listener and texts held in fields survive.
        antsDialog.setRetainInstance(true);
        return antsDialog;
    }

    /** A dialog with no listener yet: one button until setListener gives it two. */
    public static SimpleDialog newInstance() {
        return create(null);
    }

    public SimpleDialog setMessageStyle(int messageStyle) {
        this.messageStyle = messageStyle;
        return this;
    }

    /**
     * Positive maps to the right button and negative to the left.
     */
    public SimpleDialog setPositiveText(String text) {
        return setRightText(text);
    }

    public SimpleDialog setNegativeText(String text) {
        return setLeftText(text);
    }

    /**
     * Hides the left button, with the same effect as setSingleButton(true).
     */
    public SimpleDialog hideNegativeButton() {
        return markSingleButton();
    }

    public SimpleDialog setAutoDismiss(boolean autoDismiss) {
        return setDismissOnClick(autoDismiss);
    }

    public SimpleDialog setCancelableFlag(boolean cancelable) {
        this.setCancelable(cancelable);
        return this;
    }

    public SimpleDialog setTitleGravity(int titleGravity) {
        this.titleGravity = titleGravity;
        return this;
    }

    public SimpleDialog setContentView(View view) {
        this.contentView = view;
        return this;
    }

    public SimpleDialog setListener(OnDialogButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    public SimpleDialog setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
        return this;
    }

    public SimpleDialog setLeftText(String leftText) {
        this.leftText = leftText;
        return this;
    }

    public SimpleDialog setMessage(CharSequence content) {
        this.message = content;
        return this;
    }

    public SimpleDialog setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    public SimpleDialog setRightTextColor(int rightTextColor) {
        this.rightTextColor = rightTextColor;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simple_dialog, container);
        TextView contentText = rootView.findViewById(R.id.tvAntsDialogContent);
        // LinkMovementMethod is needed for the ClickableSpans in the message to receive taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        // Example: a message with one URLSpan over characters 6 to 10 keeps its text but loses
        // every span, including styling, and then gets a UrlToastSpan over the same 6 to 10 range,
        // so a tap shows a toast with the URL instead of opening it.
        if (message instanceof Spannable) {
            int end = message.length();
            Spannable sp = (Spannable) message;
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(message);
            style.clearSpans();
            for (URLSpan url : urls) {
                //点击弹出toast
                UrlToastSpan toastSpan = new UrlToastSpan(url.getURL(), getActivity());
                style.setSpan(toastSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentText.setText(style);
        } else {
            contentText.setText(message);
        }
        // Applied before the title block, which overrides this gravity whenever a title is set.
        if (messageStyle == 1) {
            contentText.setGravity(Gravity.CENTER);
        } else if (messageStyle == 2) {
            contentText.setGravity(Gravity.RIGHT);
        } else if (messageStyle >= 0) {
            contentText.setGravity(Gravity.LEFT);
        }


        Button leftBtn = rootView.findViewById(R.id.btnAntsDialogLeft);
        // The default label is stored into leftText, and rightText below works the same way, so it
        // also holds for any later view creation.
        if (leftText == null) leftText = getString(R.string.system_cancel);
        if (leftTextColor != 0) {
            leftBtn.setTextColor(getResources().getColor(leftTextColor));
        }
        leftBtn.setText(leftText);
        leftBtn.setOnClickListener(clickListener);

        Button rightBtn = rootView.findViewById(R.id.btnAntsDialogRight);
        if (rightText == null) rightText = getString(R.string.system_confirm);
        if (rightTextColor != 0) {
            rightBtn.setTextColor(getResources().getColor(rightTextColor));
        }
        rightBtn.setText(rightText);
        rightBtn.setOnClickListener(clickListener);

        // Example: with a 1920 px long side, the message area is capped at 960 px, while custom
        // content may use the full 1920 px.
        AutofitScrollView autofitScrollView = rootView.findViewById(R.id.svAntsDialogContent);
        if (contentView != null) {
            autofitScrollView.setMaxHeight(ScreenUtils.getScreenLongSide(getContext()));
            autofitScrollView.removeAllViews();
            // A view can have only one parent, so a contentView still attached from an earlier
            // view creation is detached first; otherwise addView would throw.
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            autofitScrollView.addView(contentView);
        } else {
            autofitScrollView.setMaxHeight(ScreenUtils.getScreenLongSide(getContext()) / 2);
        }

        // With singleButton or no listener, the left button and its divider are hidden and the
        // right button gets the single-button background.
        if (singleButton || listener == null) {
            rootView.findViewById(R.id.lineAntsDialog).setVisibility(View.GONE);
            leftBtn.setVisibility(View.GONE);
            rightBtn.setBackgroundResource(R.drawable.btn_simple_dialog_bottom);
        }
        // The dialog is forced cancelable only when neither listener is set; otherwise the earlier
        // cancelable choice stands.
        if (listener == null && itemListener == null) {
            setCancelableFlag(true);
        }

        if (title != null) {
            TextView tvAntsDialogTitle = rootView.findViewById(R.id.tvAntsDialogTitle);
            tvAntsDialogTitle.setVisibility(View.VISIBLE);
            tvAntsDialogTitle.setText(title);
            // A title also shrinks the message to 16sp, darkens it, and sets its alignment from
            // titleGravity, which replaces any messageStyle alignment.
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (titleGravity == 1) {
                contentText.setGravity(Gravity.CENTER);
            } else if (titleGravity == 2) {
                contentText.setGravity(Gravity.RIGHT);
            } else {
                contentText.setGravity(Gravity.LEFT);
            }
            contentText.setTextColor(getResources().getColor(R.color.black70));
        }

        if (rightCustomView != null || leftCustomView != null) {
            // custom views replace the default buttons
            rootView.findViewById(R.id.lineAntsDialog).setVisibility(View.GONE);
            rootView.findViewById(R.id.ivVerticalLine).setVisibility(View.GONE);
            leftBtn.setVisibility(View.GONE);
            rightBtn.setVisibility(View.GONE);
        }

        // Clicks on the custom views never dismiss the dialog, unlike the default buttons when
        // dismissOnClick is true.
        if (itemListener != null) {
            if (rightCustomView != null) {
                rightCustomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemListener.onDialogRightBtnClick(SimpleDialog.this);
                    }
                });
            }

            if (leftCustomView != null) {
                leftCustomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemListener.onDialogLeftBtnClick(SimpleDialog.this);
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Replaces the window's default background with the transparent colour resource, so
            // only the layout's own background shows.
            getDialog().getWindow().setBackgroundDrawable(ContextCompat.getDrawable(SimpleDialog.this.getContext(), R.color.transparent));
        }
    }

    public SimpleDialog setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
        return this;
    }

    public SimpleDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public SimpleDialog setLeftCustomView(View leftCustomView) {
        this.leftCustomView = leftCustomView;
        return this;
    }

    public SimpleDialog setRightCustomView(View rightCustomView) {
        this.rightCustomView = rightCustomView;
        return this;
    }

    public void show(FragmentManager fm) {
        show(fm, "SimpleDialogFragment");
    }

    /**
     * Only takes effect together with custom left or right views.
     */
    public SimpleDialog setItemListener(OnDialogButtonClickListener itemListener) {
        this.itemListener = itemListener;
        return this;
    }

    /**
     * Holds the URL and the activity passed in; a tap shows the URL text in a short toast instead
     * of opening it.
     */
    private static class UrlToastSpan extends ClickableSpan {
        private String url;
        private Context context;
        UrlToastSpan(String url,Context context) {
            this.url = url;
            this.context = context;
        }
        @Override
        public void onClick(View widget) {
            Toast.makeText(context, ""+url, Toast.LENGTH_SHORT).show();
        }
    }
    public SimpleDialog markSingleButton() {
        this.singleButton = true;
        return this;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        this.show(ft, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        try {
            int result = super.show(transaction, tag);
            this.getFragmentManager().executePendingTransactions();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
