/*
 * Opens http or https links tapped in a TextView in H5Activity instead of using the default link
 * handling. onTouchEvent maps a touch to the clickable span under it, highlights that span on
 * press and passes it to onLinkClick on release. Touches off any span clear the highlight and fall
 * back to LinkMovementMethod. The last URL seen is kept in url, which is cleared only after a
 * successful launch.
 */
package com.dorvania.yicamera.view;

import android.content.Intent;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syvolin.base.h5.H5Activity;
import com.syvolin.log.AntsLog;

/**
 * 点击富文本中的http链接时，用H5Activity打开
 */
public class H5LinkMovementMethod extends LinkMovementMethod {
    private static H5LinkMovementMethod instance;
    private String url;

    /**
     * Lazily created shared instance, so every TextView that uses getInstance() shares the same
     * url field.
     */
    public static H5LinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new H5LinkMovementMethod();
        }
        return instance;
    }

    /**
     * Only URLSpan targets are handled, and a ClickableSpan of any other kind is ignored. The
     * values "agreement" and "privacy", and anything not starting with "http", are not opened but
     * stay stored in url. NEW_TASK lets the start succeed from a non-activity context.
     */
    protected void onLinkClick(TextView textView, ClickableSpan span) {
        if (span instanceof URLSpan) {
            URLSpan urlSpan = (URLSpan) span;
            AntsLog.d("YiLinkMovementMethod ", urlSpan.getURL());
            url = urlSpan.getURL();
            if (!TextUtils.isEmpty(url)) {
                if (!url.equals("agreement") && !url.equals("privacy")) {
                    if (url.startsWith("http")) {
                        Intent intent = new Intent(textView.getContext(), H5Activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("path",url);
                        textView.getContext().startActivity(intent);
                        setUrl(null);
                    }
                }
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            // Converts the touch point into layout coordinates by removing the padding and adding
            // the scroll, then finds the character offset under it.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);
            if (spans.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    onLinkClick(widget, spans[0]);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
                }
                // Consuming the event here keeps the parent class from also handling a press or
                // release on a link.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
