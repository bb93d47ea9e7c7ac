// Stand-in for com.syvolin.ffmpeg.FFmpegExecutor (the app's FFmpeg runner; no registry serves it).
// Runs the commands in order on one background thread and reports on the main thread: onSuccess
// once all have run, onError(1) when one fails (its output is left as it is). cancel() stops the
// run before its next command and drops its report.
package com.syvolin.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class FFmpegExecutor {

    public interface Callback {
        void onSuccess();

        void onError(int error);
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile Thread running;

    private FFmpegExecutor() {
    }

    public static void execute(final Callback callback, final FFmpegCommand... commands) {
        Thread thread = new Thread("ffmpeg") {
            @Override
            public void run() {
                for (FFmpegCommand command : commands) {
                    if (running != this) {
                        return;
                    }
                    try {
                        command.run();
                    } catch (Exception e) {
                        Log.w("FFmpegExecutor", command + " failed", e);
                        report(this, callback, false);
                        return;
                    }
                }
                report(this, callback, true);
            }
        };
        running = thread;
        thread.start();
    }

    private static void report(final Thread thread, final Callback callback, final boolean ok) {
        main.post(() -> {
            if (running != thread || callback == null) {
                return;
            }
            running = null;
            if (ok) {
                callback.onSuccess();
            } else {
                callback.onError(1);
            }
        });
    }

    public static void cancel() {
        running = null;
    }
}
