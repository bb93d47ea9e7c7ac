/*
 * Shows a loading overlay on top of this dialog's window for subclasses. Each request adds a
 * loading type to a list stored in the overlay view's tag. The overlay stays attached to the decor
 * view until that list empties or every request is dismissed at once. showLoading also restarts a
 * 20-second timer on the main-thread handler that clears every request.
 */
package com.dorvania.yicamera.fragment;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvania.yicamera.R;

import java.util.ArrayList;

/**
 * Loading 显示基类
 */

public class BaseLoadingDialogFragment extends DialogFragment {
    //悬浮的Loading
    private View loadingView;
    /**
     * The handler is created with the fragment on the main looper, so subclasses can post to it
     * at any time and the timeout always runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared timeout instance lets showLoading cancel its earlier post before queuing a new
     * one.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAllLoading();
        }
    };

    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    protected View createLoadingView() {
        View view = getLayoutInflater().inflate(R.layout.progress_loading, null);
        // Returning true consumes every touch, so views under the overlay can't be pressed while
        // it is shown.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The tag list keeps one entry per open request and keeps duplicates, so two requests of
        // the same type need two dismissals.
        view.setTag(new ArrayList<Integer>());
        return view;
    }

    public void addLoading(int loadingType, String message) {
        if (loadingView == null) {
            loadingView = createLoadingView();
        }
        // A null message leaves any earlier text in place.
        if (message != null) {
            TextView tvLoading = loadingView.findViewById(R.id.loadingMessage);
            if (tvLoading != null) {
                tvLoading.setText(message);
                tvLoading.setVisibility(View.VISIBLE);
            }
        }
        ((ArrayList<Integer>) loadingView.getTag()).add(loadingType);
        // A live dialog is required here, since getDialog() gives the window; the view is attached
        // only if it has no parent yet.
        if (loadingView.getParent() == null) {
            ViewGroup vg = (ViewGroup) getDialog().getWindow().getDecorView();
            vg.addView(loadingView);
        }
    }

    public void dismissAllLoading() {
        if (loadingView != null && loadingView.getParent() != null) {
            ((ArrayList<Integer>)loadingView.getTag()).clear();
            ((ViewGroup)loadingView.getParent()).removeView(loadingView);
        }
    }

    public void dismissLoading(int loadingType) {
        if (loadingView != null && loadingView.getParent() != null) {
            ArrayList<Integer> loadingTypes = (ArrayList<Integer>) loadingView.getTag();
            // The cast to Integer selects remove(Object), which drops one matching entry instead
            // of the element at that index; for example, [1, 1] becomes [1] and the overlay stays.
            loadingTypes.remove((Integer) loadingType);
            if (loadingTypes.isEmpty()) {
                ((ViewGroup)loadingView.getParent()).removeView(loadingView);
            }
        }
    }

    public Handler getHandler() {
        ensureHandler();
        return handler;
    }

    public void showLoading(int loadingType) {
        addLoading(loadingType, null);
        ensureHandler();
        // Removing first restarts the timer, so the overlay hides 20000 ms after the latest call
        // rather than the first.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 20000);
    }

    public void showLoading() {
        showLoading(0);
    }

    public void dismissLoading() {
        dismissLoading(0);
    }
}
