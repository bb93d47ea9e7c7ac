/*
 * This dialog asks for an image verification code before an SMS code is requested. On creation it
 * fetches a code image from the server; on OK it sends the typed code with the stored account. The
 * reply code decides between closing, refreshing the image, or showing an error toast. Events go
 * to an ItemActionListener: success, close, input taps and image refreshes each call a different
 * listener method. Callers open it with show(FragmentManager, account), which stores the account
 * and commits the transaction at once. The dialog is not cancelable and its width is three
 * quarters of the screen.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.j.ItemActionListener;
import com.dorvania.yicamera.util.CommonUtils;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.log.AntsLog;

import okhttp3.Response;

import org.json.JSONObject;

public class VerificationDialogFragment extends DialogFragment implements View.OnClickListener {

    private ImageView closeButton;
    private EditText codeInput;
    private Button okButton;
    private ImageView codeImage;
    private ProgressBar loadingBar;

    /**
     * This is null when built with newInstance(). In that case the OK button does nothing, and
     * close and refresh notify no one.
     */
    private ItemActionListener listener;
    /**
     * This is set only by show(FragmentManager, String) and is sent together with the typed code.
     */
    private String account;

    public static VerificationDialogFragment newInstance() {
        return newInstanceWithListener(null);
    }

    public static VerificationDialogFragment newInstanceWithListener(ItemActionListener listener) {
        VerificationDialogFragment fragment = new VerificationDialogFragment();
        fragment.setListener(listener);
        // Back presses and outside taps do not dismiss the dialog. Only the close icon or a
        // successful send does.
        fragment.setCancelableOption(false);
        return fragment;
    }

    /**
     * The spinner shows while UserApi, created with null credentials, fetches the image. The
     * response body bytes are decoded into a drawable, and undecodable or failed results show the
     * error icon. On every path the input is cleared, so a code typed for the old image is never
     * sent with the new one.
     */
    private void refreshVerifyCode() {
        AntsLog.d("VerificationDialogFragment", "onClick refreshCode iN");
        loadingBar.setVisibility(View.VISIBLE);
        new UserApi(null, null).getValidationCode(new ResponseCallback() {
            @Override
            public void onResponse(int requestId, Response response) {
                super.onResponse(requestId, response);
                // Errors while reading or decoding are printed, then the error icon is shown and
                // the input is cleared.
                try {
                    AntsLog.d("VerificationDialogFragment", "onClick refreshCode onSuccess");
                    loadingBar.setVisibility(View.INVISIBLE);
                    Drawable drawable = CommonUtils.decodeDrawable(getResources(), response.body().bytes());
                    if (drawable != null) {
                        codeImage.setImageDrawable(drawable);
                    } else {
                        codeImage.setImageResource(R.drawable.ic_code_error);
                    }
                    codeInput.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                    codeImage.setImageResource(R.drawable.ic_code_error);
                    codeInput.setText("");
                }
            }

            @Override
            public void onFailure(int requestId, OkHttpException e) {
                AntsLog.d("VerificationDialogFragment", "onClick refreshCode onFailure");
                loadingBar.setVisibility(View.INVISIBLE);
                codeImage.setImageResource(R.drawable.ic_code_error);
                codeInput.setText("");
            }

            @Override
            public void onJsonResponse(int requestId, JSONObject jsonObject) {
            }
        });
    }

    private void showToast(int msgId) {
        // The toast is skipped once the dialog has no activity, since getString needs one
        // attached.
        if(getActivity()!=null)
            Toast.makeText(getActivity(), getString(msgId), Toast.LENGTH_SHORT).show();
    }


    public VerificationDialogFragment setCancelableOption(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    /**
     * Success dismisses the dialog and reports onItemRenamed with an empty string. 40120 fetches a
     * fresh image and shows the wrong-code toast. 41502 shows the message toast. Any other code,
     * including -1 for a reply without a code, shows the network error toast.
     */
    public void sendSmsCode(String account, String code) {
        new UserApi(account, code).requestMobileSmsCode(account, code, new SessionCallback() {
            @Override
            public void handleSuccess(int requestId, JSONObject json) {
                AntsLog.d("VerificationDialogFragment", "doGetSmsValidationCode onSuccess statusCode=" + json);
                int code = json.optInt("code", -1);
                if (code == com.syvolin.base.http.Response.getSuccessCode()) {
                    // The dialog is dismissed before the listener runs, so it is closed before the
                    // host reacts.
                    dismiss();
                    listener.onItemRenamed(VerificationDialogFragment.this, "");
                } else if (code == 40120) {
                    refreshVerifyCode();
                    showToast(R.string.account_err_verifyCode);
                } else if (code == 41502) {
                    showToast(R.string.account_err_message);
                } else {
                    showToast(R.string.account_err_network);
                }
            }

            @Override
            public void handleFailure(int requestId, String errorMsg) {
                AntsLog.d("VerificationDialogFragment", "doGetSmsValidationCode onYiFailure statusCode=" + errorMsg);
                showToast(R.string.account_err_network);
            }
        });
    }

    public VerificationDialogFragment setListener(ItemActionListener listener) {
        this.listener = listener;
        return this;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close icon's id comes from the com.syvolin.cloud resources, so the layout must
        // declare it under that id.
        if (id == com.syvolin.cloud.R.id.ivClose) {
            dismiss();
            if (listener != null) {
                listener.onItemSelected(VerificationDialogFragment.this);
            }
        } else if (id == R.id.btnOk) {
            if (listener != null) {
                // The input is trimmed first. Blank input shows the empty-code toast and sends no
                // request.
                String smsCode = codeInput.getText().toString().trim();
                if (!TextUtils.isEmpty(smsCode)) {
                    sendSmsCode(account,smsCode);
                }else {
                    showToast(R.string.account_err_verifyCodeEmpty);
                }
            }
        } else if (id == R.id.tvVerifyCodeInput) {
            if (listener != null) {
                listener.onItemEdited(VerificationDialogFragment.this);
            }
        } else if (id == R.id.ivVerifyCode) {
            // Tapping the image always fetches a new one, even with no listener, and then reports
            // onItemRemoved.
            refreshVerifyCode();
            if (listener != null) {
                listener.onItemRemoved(VerificationDialogFragment.this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only removes the title.
        setStyle(STYLE_NO_TITLE, 0);
        // The listener and account come from the screen and are not kept, so a dialog recreated
        // with its screen closes; the screen's send-code button opens it again.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The window background is transparent so only the inflated layout's own background is
        // visible.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_verification_dialog, container);
        okButton = layout.findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);
        codeInput = layout.findViewById(R.id.tvVerifyCodeInput);
        codeInput.setOnClickListener(this);
        closeButton = (ImageView) layout.findViewById(com.syvolin.cloud.R.id.ivClose);
        closeButton.setOnClickListener(this);
        codeImage = layout.findViewById(R.id.ivVerifyCode);
        codeImage.setOnClickListener(this);
        loadingBar = layout.findViewById(R.id.pbLoading);

        // The first image is requested as soon as the view exists, so it loads while the dialog
        // appears.
        refreshVerifyCode();

        return layout;
    }

    @Override
    public void show(FragmentManager manager, String account) {
        this.account = account;
        show(manager.beginTransaction(), "VerificationDialogFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The width is 75% of the display. For example, 1080 px gives 810 px, and the height
            // wraps the content. This runs in onStart, when the dialog's window exists.
            int width = (int) (dm.widthPixels * 0.75);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;


            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int result = super.show(transaction, tag);
        // Running the pending transactions makes the add happen before show returns, not later on
        // the main loop.
        getFragmentManager().executePendingTransactions();
        return result;
    }
}
