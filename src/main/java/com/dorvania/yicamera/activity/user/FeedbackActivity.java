/*
 * Collects a contact string and free-text advice, writes them into a text file in the cache
 * directory together with device and app details and, optionally, the recorded logcat lines, and
 * then uploads that file. onCreate starts the shared LogcatRecorder, so its buffer fills while the
 * screen is open, and onDestroy stops it. A submit first runs writeFeedbackFile and then
 * requestUploadUrl. The success callback of requestUploadUrl passes the returned URL and the file
 * to uploadFile, which reads the whole file into memory and sends it. The loading indicator shown
 * before the URL request is dismissed by the failure callbacks, the exception handlers and the
 * final upload response.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.HttpClient;
import com.dorvania.yicamera.api.LogUploadClient;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.LogcatRecorder;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.log.AntsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.json.JSONObject;

@Route(path = "/app/feedback2")
public class FeedbackActivity extends SimpleBarRootActivity implements TextWatcher {
    private EditText contactEdit, adviceEdit;
    private CheckBox syncLogCheckBox;
    private Button submitButton;
    private String uploadUrl;
    private UserInfo userInfo;
    private String contact;
    /**
     * Every record written to the feedback file ends with this CR LF pair. The header fields get
     * two pairs each, which leaves a blank line between them.
     */
    byte[] newLine = new byte[]{0x0D, 0x0A};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.profile_feebback_title);
        contactEdit = findView(R.id.edtUser);
        adviceEdit = findView(R.id.edtContent);
        // Both fields share this one watcher, so afterTextChanged checks both fields whenever
        // either one changes.
        contactEdit.addTextChangedListener(this);
        adviceEdit.addTextChangedListener(this);
        syncLogCheckBox = findView(R.id.syncSysLog);
        // Logs are attached by default and are left out only when the user unchecks this box.
        syncLogCheckBox.setChecked(true);
        submitButton = findView(R.id.btnOk);
        submitButton.setOnClickListener(this);
        userInfo = UserManager.getInstance().getUserInfo();
        // Recording starts when the screen opens, so the attached log covers what happened while
        // the user was on it.
        LogcatRecorder.getInstance().startLogcat();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogcatRecorder.getInstance().stopLogcat();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The check uses the untrimmed text, so whitespace-only input enables the button even
        // though submitFeedback later trims it to empty.
        if (!contactEdit.getText().toString().isEmpty() && !adviceEdit.getText().toString().isEmpty()) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The submit button is the only view this class registers for clicks, so every click
        // handled here submits.
        submitFeedback();
    }

    private void submitFeedback() {
        contact = contactEdit.getText().toString().trim();
        String advice = adviceEdit.getText().toString().trim();
        // Empty contact or advice is rejected only when logs are not attached. With logs attached,
        // empty fields go through and are written as "no input".
        if (!syncLogCheckBox.isChecked()) {
            if (contact.equals("")) {
                getHelper().showMessage(R.string.profile_feedback_require_contact);
                return;
            }
            if (advice.equals("")) {
                getHelper().showMessage(R.string.profile_feedback_require_advice);
                return;
            }
        }
        try {
            // The file is written before the loading indicator appears. An IOException here goes
            // to the catch block, which shows the failure message instead.
            File logFile = writeFeedbackFile(contact, advice, syncLogCheckBox.isChecked());
            showLoading();
            requestUploadUrl(logFile);
        } catch (Exception e) {
            dismissLoading();
            e.printStackTrace();
            getHelper().showMessage(R.string.profile_feedback_upload_failure);
        }
    }

    private void requestUploadUrl(final File logFile) {
        LogUploadClient logUploadClient = new LogUploadClient(userInfo.loadToken(), userInfo.getTokenSecret());
        String tempContact = Long.toString(System.currentTimeMillis());
        if (isAlphanumeric(contact)) {
            tempContact = contact;
        }
        logUploadClient.uploadLog(userInfo.getUserName(), "android_" + tempContact, new SessionCallback() {
            @Override
            public void handleFailure(int code, String errorMsg) {
                AntsLog.d("FeedbackActivity", "can't get upload url.");
                dismissLoading();
                getHelper().showMessage(R.string.profile_feedback_upload_failure);
            }

            @Override
            public void handleSuccess(int code, JSONObject data) {
                // The URL is read with optString, which returns an empty string instead of
                // throwing when the field is absent.
                uploadUrl = data.optString("uploadUrl");
                AntsLog.d("FeedbackActivity", "uploadUrl:" + uploadUrl);
                uploadFile(uploadUrl, logFile);
            }
        });
    }

    /**
     * The pattern is anchored at both ends, so find() succeeds only when the whole string matches.
     * The + requires at least one character, so an empty contact returns false.
     */
    private boolean isAlphanumeric (String contact) {
        String reg = "^[a-zA-Z0-9_]+$";
        Pattern pattern = Pattern.compile(reg);
        Matcher m = pattern.matcher(contact);
        if (m.find()) {
            return true;
        }
        return false;
    }

    private void uploadFile(String url, File f) {
        try {
            HttpClient httpClient = new HttpClient();
            // The whole file is loaded into one byte array before the upload request starts.
            byte[] data = readFileBytes(f);
            httpClient.upload(url, data, new ResponseCallback() {
                @Override
                public void onFailure(int code, OkHttpException e) {
                    AntsLog.d("FeedbackActivity", "upload fail！");
                    dismissLoading();
                    getHelper().showMessage(R.string.profile_feedback_upload_failure);
                }

                @Override
                public void onResponse(int code, Response response) {
                    super.onResponse(code, response);
                    dismissLoading();
                    // The upload is asynchronous, and the user may leave the screen meanwhile, so
                    // the success dialog is shown only while the activity is still alive.
                    if (!isFinishing()) {
                        getHelper().showSingleButtonDialog(R.string.profile_feedback_upload_success,
                                R.string.ok, new OnDialogButtonClickListener() {
                                    @Override
                                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                                    }

                                    @Override
                                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                                        // Confirming the success dialog closes the feedback
                                        // screen.
                                        FeedbackActivity.this.finish();
                                    }
                                });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            getHelper().showMessage(R.string.profile_feedback_upload_failure);
        }
    }

    /**
     * Writes the header lines, then the device IDs in the China region, then the log lines if
     * requested, and finally four line breaks. It returns the written file.
     */
    private File writeFeedbackFile(String contact, String advice, boolean isUploadLog) throws IOException {
        File dir = new File(getLogDirectory() + "/log");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The file name uses the contact before the "no input" substitution below, so an empty
        // contact gives a name starting with "_". A new submit with the same contact and user
        // overwrites the earlier file.
        File logFile = new File(dir, contact + "_" + userInfo.getUserName() + ".txt");
        FileOutputStream fos = new FileOutputStream(logFile);
        if (contact.equals("")) {
            contact = "no input";
        }
        if (advice.equals("")) {
            advice = "no input";
        }
        String feedBackInfo[] = null;
        // Only in the China region does the file include the user ID line and the list of device
        // IDs.
        if (RegionManager.isChina()) {
            feedBackInfo = new String[]{
                    "ProductModel: " + android.os.Build.MODEL,
                    "AppVersionInfo: " + getAppVersion(this),
                    "UserID: " + userInfo.getUserName(),
                    "Contact: " + contact,
                    "Advice: " + advice
            };
        } else {
            feedBackInfo = new String[]{
                    "ProductModel: " + android.os.Build.MODEL,
                    "AppVersionInfo: " + getAppVersion(this),
                    "Contact: " + contact,
                    "Advice: " + advice
            };
        }

        for (String text : feedBackInfo) {
            fos.write(text.getBytes());
            fos.write(newLine);
            fos.write(newLine);
        }

        if (RegionManager.isChina()) {
            fos.write("Devices Id:".getBytes());
            fos.write(newLine);
            // Writes each device uid on its own line, followed by a blank line after the list.
            for (DeviceInfo deviceInfo : DeviceManager.getDeviceManager().getAllDevices()) {
                fos.write(deviceInfo.uid.getBytes());
                fos.write(newLine);
            }
            fos.write(newLine);
            fos.write(newLine);
        }

        if (isUploadLog) {
            // logIndex is the next write slot of the recorder's ring buffer. Until the buffer is
            // full, the slots from 0 to logIndex-1 hold the lines in order.
            int logIndex = LogcatRecorder.logIndex;
            if (!LogcatRecorder.logFull) {
                for (int i = 0; i < logIndex; ++i) {
                    fos.write(LogcatRecorder.logLines[i].getBytes());
                    fos.write(newLine);
                }
            } else {
                // the log buffer has wrapped around: write the older part first
                for (int i = logIndex; i < 2000; ++i) {
                    // For example, with a full buffer and logIndex 5, slots 5 to 1999 are written
                    // first and slots 0 to 4 last.
                    fos.write(LogcatRecorder.logLines[i].getBytes());
                    fos.write(newLine);
                }
                for (int i = 0; i < logIndex; ++i) {
                    fos.write(LogcatRecorder.logLines[i].getBytes());
                    fos.write(newLine);
                }
            }
        }
        fos.write(newLine);
        fos.write(newLine);
        fos.write(newLine);
        fos.write(newLine);
        fos.flush();
        fos.close();
        return logFile;
    }

    private String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // Joins the version name and version code with a space, for example "2.1 42". If the
            // package lookup throws, an empty string is returned.
            versionName = pi.versionName + " " + pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private String getLogDirectory() {
        // The external cache directory is preferred, and the internal cache is used when no
        // external one is available.
        if (getExternalCacheDir() != null) {
            return getExternalCacheDir().getAbsolutePath();
        } else {
            return getCacheDir().getAbsolutePath();
        }
    }

    // get bytes of file
    public byte[] readFileBytes(File f) throws Exception {
        // A null file gives a null result rather than an exception.
        if (f == null) {
            return null;
        }
        InputStream fi = new FileInputStream(f);
        int size = (int) f.length();
        byte[] buffer = null;
        ByteArrayOutputStream ou = new ByteArrayOutputStream(size);
        if (size > Integer.MAX_VALUE) {
            System.out.println("this file is max ");
            return null;
        }
        buffer = new byte[size];
        int offset = 0;
        int numRead = 0;
        // Reads until the expected size is reached or the stream ends, copying each chunk into ou.
        // The returned array comes from ou, so it is shorter than the recorded length if fewer
        // bytes could be read.
        while (offset < buffer.length && (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0) {
            offset += numRead;
            ou.write(buffer, offset - numRead, numRead);
        }
        buffer = ou.toByteArray();
        ou.close();
        fi.close();
        return buffer;
    }
}
