/*
 * Gives a BaseActivity one place to show toasts and SimpleDialog popups, to read and write values
 * through the PreferenceManager singleton, and to ask about device state such as network, storage,
 * permission, audio focus and window flags. Most dialog methods only turn resource ids into text,
 * fill in defaults and pass the call down a short chain. Each chain ends in one of five builders:
 * showMessageDialogCancelable, showTitledDialog with strings, showFullDialog, showViewDialog with
 * strings, or showMultiViewDialogFull. Each builder first reads the activity's isForegroundRunning
 * flag and drops the request when it is false. Otherwise it builds the dialog, shows it on the
 * activity's support FragmentManager, and prints and swallows any exception. The only state is the
 * activity given to the constructor.
 */
package com.syvolin.base.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syvolin.base.BaseApplication;
import com.syvolin.base.R;
import com.syvolin.base.util.PreferenceManager;

import java.util.List;

public class ActivityHelper {
    /**
     * The activity that every call uses for text, system services, window and fragment manager;
     * set once by the constructor and never replaced.
     */
    private BaseActivity activity;

    public ActivityHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public void showMessageDialog(CharSequence message, String leftText, String rightText, OnDialogButtonClickListener listener) {
        // Fixes cancelable to false, as most overloads here that take no cancelable argument do.
        showMessageDialogCancelable(message, leftText, rightText, false, listener);
    }

    public void showMessageDialogCancelable(CharSequence message, String leftText, String rightText, boolean cancelable, OnDialogButtonClickListener listener) {
        // The request is dropped, not queued, while isForegroundRunning is false. BaseActivity
        // lowers the flag in onStop and onSaveInstanceState and raises it in onCreate and
        // onResume, so a dialog asked for in the background never appears later.
        if (!activity.isForegroundRunning) {
            return;
        }
        try {
            // The listener is handed to create up front, whereas showFullDialog builds with
            // createDefault and attaches its listener through setListener.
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

    /**
     * Same steps as showMessageDialogCancelable plus setTitle. The titled two-button overloads,
     * whether they take resource ids or strings, end here, and so does showLogoutHintDialog's
     * branch for anything other than one button.
     */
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

    public void showToast(int resId) {
        // Toasts are built on the application context rather than the activity, and no foreground
        // check is made here, unlike the dialog builders.
        Context appContext = activity.getApplicationContext();
        Toast.makeText(appContext, resId, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(int resId) {
        Context appContext = activity.getApplicationContext();
        Toast.makeText(appContext, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * A String argument makes Java pick this overload and an int picks the resource one, so the
     * many toast aliases below differ only in the type they take.
     */
    public void showToast(String text) {
        showToastText(text);
    }

    public void showToastText(String text){
        Context appContext = activity.getApplicationContext();
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * @param resId      resource id for text
     */
    public void showSimpleResDialog(int resId, OnDialogButtonClickListener listener) {
        // Message texts are read with getText, which keeps any styling spans of the resource.
        // Button labels are read with getString.
        CharSequence text = activity.getText(resId);
        // Both button texts go on as null, with cancelable false, through showSimpleDialog and
        // showMessageDialog.
        showSimpleDialog(text, listener);
    }

    public void showMessageResDialog(int textResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        showMessageResDialogCancelable(textResId, leftResId, rightResId, false, listener);
    }

    public void showMessageResDialogCancelable(int textResId, int leftResId, int rightResId, boolean cancelable, OnDialogButtonClickListener listener) {
        CharSequence text = activity.getText(textResId);

        String negativeText, positiveText;
        // A zero or unknown id makes getString throw Resources.NotFoundException here, before any
        // dialog is built and outside the builder's try block.
        negativeText = activity.getString(leftResId);
        positiveText = activity.getString(rightResId);
        showMessageDialogCancelable(text, negativeText, positiveText, cancelable, listener);
    }

    public void showResDialog(int messageResId, int numButton, OnDialogButtonClickListener listener) {
        showResDialogCancelable(messageResId, numButton, false, listener);
    }

    public void showResDialogCancelable(int messageResId, int numButton, boolean cancelable, OnDialogButtonClickListener listener) {
        CharSequence message = activity.getText(messageResId);
        // numButton is not a count. It is read as the string resource id of the one button's
        // label, so it must name a real string.
        String okText = activity.getString(numButton);
        // Passes a null title and gravity 0 to showFullDialog, which always marks the dialog
        // single-button.
        showFullDialog(null, message, 0, okText, cancelable, listener);
    }

    public void showTitledDialog(int titleResId, int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        // Same as showTitledResDialog; both fix cancelable to false.
        showTitledResDialog(titleResId, messageResId, leftResId, rightResId, listener);
    }

    public void showTitledResDialog(int titleResId, int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        showTitledResDialogCancelable(titleResId, messageResId, leftResId, rightResId, false, listener);
    }

    public void showTitledResDialogCancelable(int titleResId, int messageResId, int leftResId, int rightResId, boolean cancelable, OnDialogButtonClickListener listener) {
        // All four ids are resolved before showTitledDialog runs, so a bad id throws here and
        // never reaches the builder's try block.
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
        // A null label goes to showFullDialog, so the one button's text is left to SimpleDialog.
        String positive = null;
        showFullDialog(null, message, 0, positive, cancelable, listener);
    }


    public void showTextResDialogNoCallback(int messageResId) {
        // With a null listener, a button press reports to no one.
        showTextResDialog(messageResId, null);
    }


    public void showDialogWithIcon(String title, int messageResId, int imgResId, boolean cancelable, OnDialogButtonClickListener listener) {
        CharSequence message = activity.getText(messageResId);
        showFullDialog(title, message, imgResId, null, cancelable, listener);
    }

    public void showSimpleDialog(CharSequence message, OnDialogButtonClickListener listener) {
        // Two buttons with null texts and cancelable false.
        showMessageDialog(message, null, null, listener);
    }

    public void showMessageWithButton(String message, int numButton, OnDialogButtonClickListener listener) {
        // numButton is the string resource id of the label, as in showResDialogCancelable. The
        // message is a plain String, not a resource id.
        String buttonContent = activity.getString(numButton);
        showFullDialog(null, message, 0, buttonContent, false, listener);
    }

    public void showFullDialog(String title, CharSequence message, int gravity, String positiveText, boolean cancelable, OnDialogButtonClickListener listener) {
        if (!activity.isForegroundRunning) {
            return;
        }
        try {
            // Built without a listener; setListener below attaches the caller's one.
            SimpleDialog dialog = SimpleDialog.createDefault();
            dialog.setTitle(title);
            dialog.setMessage(message);
            // gravity is passed to setTitleGravity. The resource-based callers in this class pass
            // 0.
            dialog.setTitleGravity(gravity);
            // The single button's text goes in the right slot, the same slot the two-button
            // builders use for the positive label. A null value is passed through.
            dialog.setRightText(positiveText);
            // markSingleButton is called on every path through here, which is what separates the
            // one-button overloads from the two-button ones.
            dialog.markSingleButton();
            dialog.setCancelableFlag(cancelable);
            dialog.setListener(listener);

            String packageName = BaseApplication.getApplication().getPackageName();
            // The right button's color changes only when the running application's package name
            // equals this literal. The name is read from BaseApplication, not from the activity.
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
        // withTip and resId are both resolved to strings here, so the int form of showViewDialog
        // ends in the String form. A bad id throws before any foreground check.
        String withTipText = activity.getString(withTip);
        String optionalText = activity.getString(resId);
        showViewDialog(content, withTipText, optionalText, listener);
    }

    public void showViewDialog(View content, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        // No loop: with int ids Java picks showViewResDialog, which calls showViewDialog with
        // Strings, a different overload that does the work.
        showViewResDialog(content, leftResId, rightResId, listener);
    }

    public void showViewDialog(View content, String leftText, String rightText, OnDialogButtonClickListener listener) {
        if (!activity.isForegroundRunning) {
            return;
        }
        try {
            // Unlike the other builders, this one never calls setCancelableFlag, so the dialog
            // keeps whatever cancelable state it was created with.
            SimpleDialog dialog = SimpleDialog.create(listener);
            dialog.setContentView(content);
            dialog.setLeftText(leftText);
            dialog.setRightText(rightText);
            dialog.show(activity.getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMultiViewDialog(View content, View extra, View leftView, OnDialogButtonClickListener listener) {
        // Fills in dismissOnClick true, cancelable false and singleButton false, and passes null
        // to create. The caller's listener goes in the itemListener slot, so here it reaches
        // setItemListener, not create.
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
            // listener goes to create and itemListener to setItemListener. showMultiViewDialog
            // passes null for the first.
            SimpleDialog dialog = SimpleDialog.create(listener);
            dialog.setSingleButton(singleButton);
            dialog.setContentView(content);
            // extra fills the right custom slot and leftView the left one, in that order.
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

    /**
     * String reads take no default argument. What comes back for a missing key is decided by
     * PreferenceManager.
     */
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

    public boolean isNetworkAvailable() {
        // Counts a network as soon as it is available, even if not yet connected, because only
        // isAvailable is checked. isMobileNetwork and isWifiConnected require isConnected instead.
        // A null ConnectivityManager or no active network gives false.
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isMobileNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is looked at, so with Wi-Fi active this gives false even if
        // mobile data is also switched on.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // The same test for TYPE_WIFI. isWifiEnabled below reports only whether the radio is on.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isWeChatInstalled() {
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null)
            return false;

        // Lists the installed packages visible to this app, with no extra flags, and scans for one
        // exact package name. A null manager or a null list gives false.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo == null)
            return false;

        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equals("com.tencent.mm"))
                return true;
        }
        return false;
    }

    public boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) gives
        // false.
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    public void setWindowAlpha(float alpha, boolean dim) {
        // alpha is window opacity, from 0 (transparent) to 1 (opaque). Changing lp does nothing
        // visible until setAttributes hands it back to the window.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
        //是否变暗
        if (dim) {
            // FLAG_DIM_BEHIND dims whatever lies behind this window. The else branch clears it, so
            // a later call with dim false undoes an earlier dim.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * set audio focus
     */
    public boolean setAudioFocus(Context context, boolean focus) {
        // A null context gives false before any system service is touched.
        if(context == null){
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        // True requests transient focus on STREAM_MUSIC with no change listener. False abandons
        // with null, the same listener value the request used, so the release matches that
        // request.
        int ret = focus ? audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                : audioManager.abandonAudioFocus(null);
        // Both calls report AUDIOFOCUS_REQUEST_GRANTED on success, so true means the request or
        // the release went through.
        return ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void writePrefInt(String key, int value) {
        // Writes go to the same PreferenceManager singleton that the read methods use.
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

    // ---- Short messages: every caller's name for a short toast (text or string resource). ----

    public void showMessage(String text) {
        // Every text alias below ends in showToastText, and every int alias, read as a string
        // resource id, ends in showToast(int). All of them show Toast.LENGTH_SHORT.
        showToastText(text);
    }

    public void showMessage(int resId) {
        showToast(resId);
    }

    public void showMessageText(String text) {
        showToastText(text);
    }

    public void showTextToast(String text) {
        showToastText(text);
    }

    public void showToastMessage(String text) {
        showToastText(text);
    }

    public void showMessageRes(int resId) {
        showToast(resId);
    }

    public void showHint(int resId) {
        showToast(resId);
    }

    public void showTip(int resId) {
        showToast(resId);
    }

    public void showNotice(int resId) {
        showToast(resId);
    }

    public void showPrompt(int resId) {
        showToast(resId);
    }

    public void showWarning(int resId) {
        showToast(resId);
    }

    public void showErrorToast(int resId) {
        showToast(resId);
    }

    public void showErrorMessage(int resId) {
        showToast(resId);
    }

    public void showNetworkError(int resId) {
        showToast(resId);
    }

    // ---- Two-button dialogs (left = negative, right = positive). ----

    /** The message with SimpleDialog's own cancel/confirm buttons. */
    public void showConfirmDialog(CharSequence message, OnDialogButtonClickListener listener) {
        showSimpleDialog(message, listener);
    }

    public void showConfirmDialog(int messageResId, OnDialogButtonClickListener listener) {
        showSimpleResDialog(messageResId, listener);
    }

    public void showConfirmDialog(int messageResId, boolean cancelable, OnDialogButtonClickListener listener) {
        // Works like showSimpleResDialog, with null button texts, except that the caller chooses
        // cancelable.
        showMessageDialogCancelable(activity.getText(messageResId), null, null, cancelable, listener);
    }

    /** A notice: the message and the default button. */
    public void showMessageDialog(int messageResId, OnDialogButtonClickListener listener) {
        // Despite its name, this takes the one-button path through showTextResDialog. The
        // two-button showMessageDialog overloads take Strings or three ids.
        showTextResDialog(messageResId, listener);
    }

    /** One button, labelled buttonResId. */
    public void showConfirmDialog(int messageResId, int buttonResId, OnDialogButtonClickListener listener) {
        showResDialog(messageResId, buttonResId, listener);
    }

    public void showConfirmDialog(int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        // These overloads differ only in how many ints they take. Two ints give one button
        // labelled by the second, three give the message plus left and right labels, and four put
        // a title first.
        showMessageResDialog(messageResId, leftResId, rightResId, listener);
    }

    public void showConfirmDialog(int messageResId, int leftResId, int rightResId, boolean cancelable, OnDialogButtonClickListener listener) {
        showMessageResDialogCancelable(messageResId, leftResId, rightResId, cancelable, listener);
    }

    public void showConfirmDialog(int titleResId, int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        showTitledResDialog(titleResId, messageResId, leftResId, rightResId, listener);
    }

    public void showConfirmDialog(String message, String leftText, String rightText, OnDialogButtonClickListener listener) {
        showMessageDialog(message, leftText, rightText, listener);
    }

    public void showConfirmDialog(String title, CharSequence message, String leftText, String rightText, boolean cancelable, OnDialogButtonClickListener listener) {
        showTitledDialog(title, message, leftText, rightText, cancelable, listener);
    }

    /**
     * Same as showConfirmDialog with a title. Because the message is a CharSequence, styled text
     * can be passed in.
     */
    public void showSpannedDialog(String title, CharSequence message, String leftText, String rightText, boolean cancelable, OnDialogButtonClickListener listener) {
        showTitledDialog(title, message, leftText, rightText, cancelable, listener);
    }

    public void showDialog(String message, String leftText, String rightText, OnDialogButtonClickListener listener) {
        showMessageDialog(message, leftText, rightText, listener);
    }

    public void showDialog(int messageResId, OnDialogButtonClickListener listener) {
        showSimpleResDialog(messageResId, listener);
    }

    /** One button, labelled buttonResId. */
    public void showDialog(int messageResId, int buttonResId, OnDialogButtonClickListener listener) {
        showResDialog(messageResId, buttonResId, listener);
    }

    public void showDialog(int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        // Three ids: the message, then the left and right labels; cancelable is false.
        showMessageResDialog(messageResId, leftResId, rightResId, listener);
    }

    public void showDialog(int messageResId, int leftResId, int rightResId, boolean cancelable, OnDialogButtonClickListener listener) {
        showMessageResDialogCancelable(messageResId, leftResId, rightResId, cancelable, listener);
    }

    public void showDialog(int titleResId, int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        // Resolves the same ids as showTitledResDialog but calls the cancelable version directly
        // with false.
        showTitledResDialogCancelable(titleResId, messageResId, leftResId, rightResId, false, listener);
    }

    public void showDialog(int titleResId, int messageResId, int leftResId, int rightResId, boolean cancelable, OnDialogButtonClickListener listener) {
        showTitledResDialogCancelable(titleResId, messageResId, leftResId, rightResId, cancelable, listener);
    }

    public void showAlertDialog(int messageResId, OnDialogButtonClickListener listener) {
        showSimpleResDialog(messageResId, listener);
    }

    public void showButtonDialog(int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        showMessageResDialog(messageResId, leftResId, rightResId, listener);
    }

    public void showTwoButtonDialog(int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        showMessageResDialog(messageResId, leftResId, rightResId, listener);
    }

    public void showMessageDialog(int messageResId, int leftResId, int rightResId, OnDialogButtonClickListener listener) {
        showMessageResDialog(messageResId, leftResId, rightResId, listener);
    }

    /** One button, labelled buttonResId. */
    public void showMessageDialog(int messageResId, int buttonResId, OnDialogButtonClickListener listener) {
        showResDialog(messageResId, buttonResId, listener);
    }

    /** One button with a title; gravity aligns the message as showFullDialog does. */
    public void showMessageDialog(String title, int messageResId, int gravity, int buttonResId, boolean cancelable, OnDialogButtonClickListener listener) {
        // Both ids are resolved before showFullDialog runs, so a buttonResId of 0 throws here,
        // unlike in showNonCancelableDialog.
        showFullDialog(title, activity.getText(messageResId), gravity, activity.getString(buttonResId), cancelable, listener);
    }

    /** A content view above the two buttons. */
    public void showCustomDialog(View content, String leftText, String rightText, OnDialogButtonClickListener listener) {
        showViewDialog(content, leftText, rightText, listener);
    }

    /** A content view whose own views stand for the buttons: right = confirm, left = close. */
    public void showCustomDialog(View content, View rightView, View leftView, OnDialogButtonClickListener listener) {
        showMultiViewDialog(content, rightView, leftView, listener);
    }

    /** As showMultiViewDialogFull: the content's own views stand for the buttons. */
    public void showCustomDialog(View content, View rightView, View leftView, boolean dismissOnClick,
                                 boolean cancelable, boolean singleButton,
                                 OnDialogButtonClickListener listener,
                                 OnDialogButtonClickListener itemListener) {
        showMultiViewDialogFull(content, rightView, leftView, dismissOnClick, cancelable, singleButton, listener, itemListener);
    }

    // ---- Single-button dialogs. ----

    public void showCustomDialog(String title, CharSequence message, int gravity, String buttonText, boolean cancelable, OnDialogButtonClickListener listener) {
        showFullDialog(title, message, gravity, buttonText, cancelable, listener);
    }

    public void showDialog(String title, CharSequence message, int gravity, String buttonText, boolean cancelable, OnDialogButtonClickListener listener) {
        showFullDialog(title, message, gravity, buttonText, cancelable, listener);
    }

    public void showTitleDialog(String title, CharSequence message, int gravity, String buttonText, boolean cancelable, OnDialogButtonClickListener listener) {
        showFullDialog(title, message, gravity, buttonText, cancelable, listener);
    }

    public void showTitledMessageDialog(String title, CharSequence message, int gravity, String buttonText, boolean cancelable, OnDialogButtonClickListener listener) {
        showFullDialog(title, message, gravity, buttonText, cancelable, listener);
    }

    public void showSingleButtonDialog(int messageResId, OnDialogButtonClickListener listener) {
        showTextResDialog(messageResId, listener);
    }

    public void showSingleButtonDialog(int messageResId, int buttonResId, OnDialogButtonClickListener listener) {
        showResDialog(messageResId, buttonResId, listener);
    }

    public void showSingleButtonDialog(int messageResId, int buttonResId, boolean cancelable, OnDialogButtonClickListener listener) {
        showResDialogCancelable(messageResId, buttonResId, cancelable, listener);
    }

    public void showSingleButtonDialog(String message, int buttonResId, OnDialogButtonClickListener listener) {
        showMessageWithButton(message, buttonResId, listener);
    }

    public void showAlert(int messageResId, int buttonResId, OnDialogButtonClickListener listener) {
        showResDialog(messageResId, buttonResId, listener);
    }

    public void showHintDialog(int messageResId, OnDialogButtonClickListener listener) {
        showTextResDialog(messageResId, listener);
    }

    public void showHintDialog(int messageResId, int buttonResId, OnDialogButtonClickListener listener) {
        showResDialog(messageResId, buttonResId, listener);
    }

    public void showResMessageDialog(int messageResId, int buttonResId, OnDialogButtonClickListener listener) {
        showResDialog(messageResId, buttonResId, listener);
    }

    /** Not cancelable; a buttonResId of 0 keeps SimpleDialog's own button text. */
    public void showNonCancelableDialog(int messageResId, int buttonResId, OnDialogButtonClickListener listener) {
        // The zero check has to come before getString, which throws Resources.NotFoundException
        // for id 0.
        String buttonText = buttonResId == 0 ? null : activity.getString(buttonResId);
        showFullDialog(null, activity.getText(messageResId), 0, buttonText, false, listener);
    }

    /**
     * The title over the message of the string id messageResId (why the user was signed out).
     * numButton 1 gives one button, any other value SimpleDialog's two.
     */
    public void showLogoutHintDialog(String title, int messageResId, int numButton, boolean cancelable, OnDialogButtonClickListener listener) {
        CharSequence text = activity.getText(messageResId);
        // Example: numButton 1 goes to showFullDialog with a null label and gravity 0. A value of
        // 2, 0 or -1 goes to showTitledDialog with null left and right labels.
        if (numButton == 1) {
            showFullDialog(title, text, 0, null, cancelable, listener);
        } else {
            showTitledDialog(title, text, null, null, cancelable, listener);
        }
    }

    // ---- Preferences, under the callers' names. ----

    public String getString(String key) {
        // All three string aliases go through readStringPref, so none of them has a default value.
        return readStringPref(key);
    }

    public String getPreference(String key) {
        return readStringPref(key);
    }

    public String getPreferenceString(String key) {
        return readStringPref(key);
    }

    public boolean getBoolean(String key, boolean defVal) {
        return readBooleanPref(key, defVal);
    }

    public boolean getBooleanPreference(String key, boolean defVal) {
        return readBooleanPref(key, defVal);
    }

    public int getInt(String key, int defVal) {
        return readIntPref(key, defVal);
    }

    public long getLong(String key, long defVal) {
        return readLongPref(key, defVal);
    }

    public void putBoolean(String key, boolean value) {
        writePrefBoolean(key, value);
    }

    public void putBooleanPreference(String key, boolean value) {
        writePrefBoolean(key, value);
    }

    public void putInt(String key, int value) {
        writePrefInt(key, value);
    }

    public void putLong(String key, long value) {
        writePrefLong(key, value);
    }

    public void removePreference(String key) {
        removePref(key);
    }

    // ---- Device state. ----

    public boolean isNetworkConnected() {
        // Same test as isNetworkAvailable, so an available network that is not yet connected
        // counts.
        return isNetworkAvailable();
    }

    public boolean isWechatInstalled() {
        // Both spellings below run the same scan of installed packages.
        return isWeChatInstalled();
    }

    public boolean isWeixinInstalled() {
        return isWeChatInstalled();
    }

    public boolean isWifiEnabled() {
        // WifiManager is taken from the application context. True means the Wi-Fi radio is on,
        // even with no network joined, unlike isWifiConnected.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public boolean hasStorage() {
        return isExternalStorageMounted();
    }

    public boolean hasExternalStorage() {
        return isExternalStorageMounted();
    }

    public boolean hasStoragePermission() {
        // Only checks whether this app holds WRITE_EXTERNAL_STORAGE; no permission is requested.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True while the activity is in the foreground and not finishing. */
    public boolean isFragmentActive() {
        return activity.isForegroundRunning && !activity.isFinishing();
    }

    public void setBackgroundAlpha(float alpha, boolean dim) {
        setWindowAlpha(alpha, dim);
    }

    /** Keeps the screen on (or lets it sleep) while this activity's window shows. */
    public void setKeepScreenOn(Context context, boolean keepOn) {
        // This is a flag on the activity's window rather than a wake lock, so nothing needs
        // releasing when the window goes away.
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean requestAudioFocus(Context context, boolean focus) {
        // requestAudioFocus, prepareAudio and updateAudioState all take this path. With focus
        // false, a false result means the release was not granted.
        return setAudioFocus(context, focus);
    }

    public boolean prepareAudio(Context context, boolean focus) {
        return setAudioFocus(context, focus);
    }

    public boolean updateAudioState(Context context, boolean focus) {
        return setAudioFocus(context, focus);
    }

    /** Takes audio focus, then routes sound to the loudspeaker (or back). */
    public void setSpeakerEnabled(Context context, boolean on) {
        if (context == null) {
            return;
        }
        // Focus is requested when switching on and abandoned when switching off, before the
        // speaker changes. The speaker is switched whatever setAudioFocus returns.
        setAudioFocus(context, on);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
    }

    public void setSpeakerOn(Context context, boolean on) {
        setSpeakerEnabled(context, on);
    }
}
