package jni;

import android.app.Activity;
import android.widget.Toast;

/** Shows a toast from any thread, on the activity's UI thread. */
public class ToastUtils {

    public static void show(final Activity activity, final String text, final int duration) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }
}
