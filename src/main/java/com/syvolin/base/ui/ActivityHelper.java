package com.syvolin.base.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.syvolin.base.BaseApplication;
import com.syvolin.base.R;
import com.syvolin.base.util.PreferenceManager;

import java.util.List;

/**
 * Dialog, toast, preference and device-state helpers bound to a single BaseActivity.
 */
public class ActivityHelper {
    private BaseActivity activity;

    public ActivityHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public void showMessageDialog(CharSequence message, String leftText, String rightText, OnDialogButtonClickListener listener) {
        showMessageDialogCancelable(message, leftText, rightText, false, listener);
    }

    public void showMessageDialogCancelable(CharSequence message, String leftText, String rightText, boolean cancelable, OnDialogButtonClickListener listener) {
        // Dialogs are dropped silently while the activity is not in the foreground. Any exception
        // from creating or showing is only printed, so callers cannot tell whether a dialog
        // appeared.
        if (!activity.isForegroundRunning) {
            return;
        }
        try {
            SimpleDialog dialog = SimpleDialog.create(listener);
            dialog.setMessage(message);
            dialog.setLeftText(leftText);
            dialog.setRightText(rightText);
            dialog.setCancelableFlag(cancelable);
            dialog.show(activity.getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTitledDialog(String title, CharSequence message, String leftText, String rightText, boolean cancelable, OnDialogButtonClickListener listener) {
        if (!activity.isForegroundRunning) {
            return;
        }
        try {
            SimpleDialog dialog = SimpleDialog.create(listener);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setLeftText(leftText);
            dialog.setRightText(rightText);
            dialog.setCancelableFlag(cancelable);
            dialog.show(activity.getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toasts use the application context, so the activity is not held while they show.
     */
    public void showToast(int resId) {
        Context appContext = activity.getApplicationContext();
        Toast.makeText(appContext, resId, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(int resId) {
        Context appContext = activity.getApplicationContext();
        Toast.makeText(appContext, resId, Toast.LENGTH_LONG).show();
    }

    public void showToastText(String text){
        Context appContext = activity.getApplicationContext();
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * @param resId      resource id for text
     */
    public void showSimpleResDialog(int resId, OnDialogButtonClickListener listener) {
        // getText keeps any styling in the resource, unlike getString.
        CharSequence text = activity.getText(resId);
        showSimpleDialog(text, listener);
    }

    public void showMessageResDialog(int textResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        showMessageResDialogCancelable(textResId, leftResId, rightResId, false, listener);
    }

    public void showMessageResDialogCancelable(int textResId, int leftResId, int rightResId, boolean cancelable, OnDialogButtonClickListener listener) {
        CharSequence text = activity.getText(textResId);

        String negativeText, positiveText;
        negativeText = activity.getString(leftResId);
        positiveText = activity.getString(rightResId);
        showMessageDialogCancelable(text, negativeText, positiveText, cancelable, listener);
    }

    public void showResDialog(int messageResId, int numButton, OnDialogButtonClickListener listener) {
        showResDialogCancelable(messageResId, numButton, false, listener);
    }

    /**
     * numButton is read as a string resource id for the only button. getText keeps styled spans in
     * the message, while getString returns plain text.
     */
    public void showResDialogCancelable(int messageResId, int numButton, boolean cancelable, OnDialogButtonClickListener listener) {
        CharSequence message = activity.getText(messageResId);
        String okText = activity.getString(numButton);
        showFullDialog(null, message, 0, okText, cancelable, listener);
    }

    public void showTitledResDialog(int titleResId, int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        showTitledResDialogCancelable(titleResId, messageResId, leftResId, rightResId, false, listener);
    }

    public void showTitledResDialogCancelable(int titleResId, int messageResId, int leftResId, int rightResId, boolean cancelable, OnDialogButtonClickListener listener) {
        String title = activity.getString(titleResId);
        CharSequence message = activity.getText(messageResId);
        String leftText = activity.getString(leftResId);
        String rightText = activity.getString(rightResId);
        showTitledDialog(title, message, leftText, rightText, cancelable, listener);
    }

    public void showTextResDialog(int messageResId, OnDialogButtonClickListener listener) {
        showTextResDialogCancelable(messageResId, false, listener);
    }

    /**
     * show notice Dialog tips
     */
    public void showTextResDialogCancelable(int messageResId, boolean cancelable, OnDialogButtonClickListener listener) {
        CharSequence message = activity.getText(messageResId);
        // The null text is passed on unchanged, so the button label is whatever SimpleDialog shows
        // for null.
        String positive = null;
        showFullDialog(null, message, 0, positive, cancelable, listener);
    }


    public void showTextResDialogNoCallback(int messageResId) {
        showTextResDialog(messageResId, null);
    }


    public void showDialogWithIcon(String title, int messageResId, int imgResId, boolean cancelable, OnDialogButtonClickListener listener) {
        CharSequence message = activity.getText(messageResId);
        showFullDialog(title, message, imgResId, null, cancelable, listener);
    }

    /**
     * Both button labels are null, so SimpleDialog decides the buttons.
     */
    public void showSimpleDialog(CharSequence message, OnDialogButtonClickListener listener) {
        showMessageDialog(message, null, null, listener);
    }

    public void showMessageWithButton(String message, int numButton, OnDialogButtonClickListener listener) {
        String buttonContent = activity.getString(numButton);
        showFullDialog(null, message, 0, buttonContent, false, listener);
    }

    /**
     * Always a single-button dialog. gravity applies to the title, and the callers here pass 0.
     * The listener is attached with setListener instead of create(listener). The button text
     * colour changes only when the running app's package name equals the one value checked below.
     */
    public void showFullDialog(String title, CharSequence message, int gravity, String positiveText, boolean cancelable, OnDialogButtonClickListener listener) {
        if (!activity.isForegroundRunning) {
            return;
        }
        try {
            SimpleDialog dialog = SimpleDialog.createDefault();
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setTitleGravity(gravity);
            dialog.setRightText(positiveText);
            dialog.markSingleButton();
            dialog.setCancelableFlag(cancelable);
            dialog.setListener(listener);

            String packageName = BaseApplication.getApplication().getPackageName();
            if("com.yunyi.smartcamera".equals(packageName)){
                dialog.setRightTextColor(R.color.color_4286FE);
            }
            dialog.show(activity.getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param withTip string resource id for the left button text
     * @param resId   string resource id for the right button text
     */
    public void showViewResDialog(View content, int withTip, int resId, OnDialogButtonClickListener listener) {
        String withTipText = activity.getString(withTip);
        String optionalText = activity.getString(resId);
        showViewDialog(content, withTipText, optionalText, listener);
    }

    public void showViewDialog(View content, String leftText, String rightText, OnDialogButtonClickListener listener) {
        if (!activity.isForegroundRunning) {
            return;
        }
        try {
            SimpleDialog dialog = SimpleDialog.create(listener);
            dialog.setContentView(content);
            dialog.setLeftText(leftText);
            dialog.setRightText(rightText);
            dialog.show(activity.getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults: dismiss on click, not cancelable, two buttons, and no main listener. The listener
     * given here becomes the item listener.
     */
    public void showMultiViewDialog(View content, View extra, View leftView, OnDialogButtonClickListener listener) {
        showMultiViewDialogFull(content, extra, leftView, true, false, false, null, listener);
    }

    /**
     * @param content        content view
     * @param extra          view set as the right custom view
     * @param leftView       view set as the left custom view
     * @param dismissOnClick whether the dialog is dismissed when clicked
     * @param cancelable     whether the dialog can be cancelled
     * @param singleButton   whether only a single button is shown
     * @param listener       listener the dialog is created with
     * @param itemListener   item click listener
     */
    public void showMultiViewDialogFull(View content, View extra, View leftView, boolean dismissOnClick,
                                   boolean cancelable, boolean singleButton,
                                   OnDialogButtonClickListener listener,
                                   OnDialogButtonClickListener itemListener) {
        if (!activity.isForegroundRunning) {
            return;
        }
        try {
            SimpleDialog dialog = SimpleDialog.create(listener);
            dialog.setSingleButton(singleButton);
            dialog.setContentView(content);
            dialog.setRightCustomView(extra);
            dialog.setLeftCustomView(leftView);
            dialog.setItemListener(itemListener);
            dialog.setDismissOnClick(dismissOnClick);
            dialog.setCancelableFlag(cancelable);
            dialog.show(activity.getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String readStringPref(String key) {
        return PreferenceManager.getInstance().getString(key);
    }

    public int readIntPref(String key, int defVal) {
        return PreferenceManager.getInstance().getInt(key, defVal);
    }

    public long readLongPref(String key, long defVal) {
        return PreferenceManager.getInstance().getLong(key, defVal);
    }

    public boolean readBooleanPref(String key, boolean defVal) {
        return PreferenceManager.getInstance().getBoolean(key, defVal);
    }

    /**
     * Only checks isAvailable, not isConnected, so it can return true before a connection is
     * established. It returns false when the service or the active network is missing.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a connected network of mobile type. Any other active type returns false.
     */
    public boolean isMobileNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True only for a connected network of wifi type.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Scans the whole installed-package list for an exact package-name match. The result covers
     * only packages the system lets this app see.
     */
    public boolean isWeChatInstalled() {
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null)
            return false;

        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo == null)
            return false;

        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equals("com.tencent.mm"))
                return true;
        }
        return false;
    }

    /**
     * A read-only mount reports a different state and counts as not mounted.
     */
    public boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * alpha is expected in 0..1 and applies to the whole window. dim only toggles FLAG_DIM_BEHIND
     * and leaves the dim amount as it is.
     */
    public void setWindowAlpha(float alpha, boolean dim) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
        //是否变暗
        if (dim) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * set audio focus
     */
    public boolean setAudioFocus(Context context, boolean focus) {
        if(context == null){
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        int ret = focus ? audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                : audioManager.abandonAudioFocus(null);
        return ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void writePrefInt(String key, int value) {
        PreferenceManager.getInstance().putInt(key, value);
    }

    public void writePrefLong(String key, long value) {
        PreferenceManager.getInstance().putLong(key, value);
    }

    public void writePrefBoolean(String key, boolean value) {
        PreferenceManager.getInstance().putBoolean(key, value);
    }

    public void removePref(String key) {
        PreferenceManager.getInstance().remove(key);
    }
}
