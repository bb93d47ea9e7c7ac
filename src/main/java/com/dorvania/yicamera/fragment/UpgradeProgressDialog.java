/*
 * Dialog that shows upgrade progress as a bar and a "current/max" label, with an optional title.
 * Both factory methods store max, and optionally a title, in the arguments, which onCreateView
 * reads. setProgress and setCancelableOnTouchOutside may be called before the view or dialog
 * exists; setTitle needs the view to exist already.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvania.yicamera.R;

/**
 * 升级页面
 */
public class UpgradeProgressDialog extends DialogFragment {

    /**
     * These views stay null until onCreateView runs.
     */
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Kept so that a value set before the dialog exists is applied in onStart.
     */
    private boolean cancelableOnTouchOutside = true;
    private int max;


    /**
     * 创建升级中弹出框
     */
    public static UpgradeProgressDialog newInstance(int max) {
        UpgradeProgressDialog dialog = new UpgradeProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("max", max);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * 创建一个带有标题的升级弹出框
     * @param title 标题
     */
    public static UpgradeProgressDialog newInstanceWithTitle(int max, String title) {
        UpgradeProgressDialog dialog = new UpgradeProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("max", max);
        bundle.putString("title",title);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Applies the value at once if the dialog exists; otherwise onStart applies it later.
     */
    public void setCancelableOnTouchOutside(boolean cancelable) {
        this.cancelableOnTouchOutside = cancelable;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancelable);
        }
    }

    /**
     * Calls made before onCreateView are ignored; for example, progress 3 with max 10 shows
     * "3/10".
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (progressText != null) {
            progressText.setText(progress + "/" + max);
        }
    }

    /**
     * titleText must already exist, so this only works after onCreateView.
     */
    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 removes the dialog's title bar and keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.widget_upgrade_progress, null);
        titleText = view.findViewById(R.id.title);
        progressBar = view.findViewById(com.syvolin.cloud.R.id.progressBar);
        // The arguments must come from one of the factory methods; max sets both the bar's limit
        // and the label's denominator.
        max = getArguments().getInt("max");
        progressBar.setMax(max);
        String title = getArguments().getString("title");
        // Without a title argument, the layout's own title text is kept.
        if (title != null) {
            titleText.setText(title);
        }
        progressText = view.findViewById(R.id.tvProgress);
        // Starts the label at 0 before any setProgress call.
        progressText.setText("0/" + max);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applies the stored setting, since the dialog only exists from this point.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancelableOnTouchOutside);
        }
    }
}
