/*
 * Runs a payment through the Alipay SDK's PayTask off the main thread and reports one numeric code
 * to a callback. The first execute argument is the order string handed to payV2. The result map is
 * reduced to its status text by PayResultParser, and onPostExecute turns that status into the
 * callback's code on the main thread.
 */
package com.syvolin.cloud.newCloud.pay;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class AliPayTask extends AsyncTask<String, Void, String> {
    private Activity activity;
    private PayResultCallback callback;

    public AliPayTask(Activity activity, String orderInfo, String basePlanId, PayResultCallback callback) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        PayTask alipay = new PayTask(activity);
        Map<String, String> result = alipay.payV2(params[0], true);

        PayResultParser parser = new PayResultParser(result);
        return parser.getResultStatus();

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d("AliPay", "resultStatus=" + s);

        // Status 9000 maps to 5000, 8000 to 5003 and 6001 to 5002. Any other value, including
        // null, maps to 5001.
        if (TextUtils.equals(s, "9000")) {
            callback.onPayResult(5000);
        } else if (TextUtils.equals(s, "8000")) {
            callback.onPayResult(5003);
        } else if (TextUtils.equals(s, "6001")) {
            callback.onPayResult(5002);
        } else {
            callback.onPayResult(5001);
        }
    }

    public interface PayResultCallback {
        void onPayResult(int resCode);
    }
}
