/*
 * Base for the camera connection screens: it keeps the screen on, styles the title bar, and guards
 * leaving setup with a confirmation dialog. A static SoundPool and a map from raw resource id to
 * loaded sound id are created together by the first instance's onCreate. They are shared by all
 * subclasses until a confirmed exit releases and nulls both, after which the static sound helpers
 * do nothing. Dialogs appear only between onResume and onPause, and onResume forces a
 * non-cancelable exit prompt when the phone is not on Wi-Fi.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.WindowManager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;

public class CameraConnectionRootActivity extends SimpleBarRootActivity {
    protected static SoundPool soundPool = null;
    /**
     * Keyed by resource id. SparseIntArray returns 0 for a missing key, so an unloaded resource is
     * passed to play as sound id 0.
     */
    private static SparseIntArray soundIdMap;

    private boolean resumed;

    /**
     * Loads from a file path and stores the result under resId. Setting the listener replaces any
     * earlier one, since the pool holds a single load-complete listener.
     */
    protected static void loadSound(int resId, String path, SoundPool.OnLoadCompleteListener loadCompleteListener) {
        if (soundIdMap != null && soundPool != null) {
            soundIdMap.append(resId, soundPool.load(path, 1));
            soundPool.setOnLoadCompleteListener(loadCompleteListener);
        }
    }

    /**
     * Returns the stream id from play, or -1 when the pool has been released.
     */
    protected static int playSoundAtVolume(int resId, float volume) {
        if (soundIdMap != null && soundPool != null) {
            return soundPool.play(soundIdMap.get(resId), volume, volume, 0, 0, 1);
        }
        return -1;
    }

    protected static void playSound(int resId) {
        if (soundIdMap != null && soundPool != null) {
            soundPool.play(soundIdMap.get(resId), 1, 1, 0, 0, 1);
        }
    }

    protected static void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.release();
            // soundIdMap is cleared without a null check because it is created and nulled together
            // with soundPool.
            soundIdMap.clear();
            soundIdMap = null;
            soundPool = null;
        }
    }

    protected static void stopSound(int resId) {
        if (soundIdMap != null && soundPool != null) {
            soundPool.stop(resId);
        }
    }

    protected void showExitDialog(int descriptionResId, boolean cancelable) {
        // The dialog is skipped when the activity is not between onResume and onPause.
        if (!resumed) {
            return;
        }

        OnDialogButtonClickListener clickListener = new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }
            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                // Confirming exit frees the shared pool, so the next connection screen created
                // reloads the two default sounds in onCreate.
                releaseSoundPool();

                finish();
            }
        };

        if (cancelable) {
            getHelper().showDialog(descriptionResId, clickListener);
        } else {
            getHelper().showNonCancelableDialog(descriptionResId, 0, clickListener);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog(R.string.pairing_step_exitSetup, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate builds the window for it to take effect.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        titleBar.setTitleTextColor(0xFF535353);
        // Only the first connection screen after a release creates the pool; later screens reuse
        // it.
        if (soundPool == null) {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
            soundIdMap = new SparseIntArray();
            soundIdMap.append(R.raw.voice_bind_success, soundPool.load(this, R.raw.voice_bind_success, 1));
            soundIdMap.append(R.raw.voice_wait_scan_barcode, soundPool.load(this, R.raw.voice_wait_scan_barcode, 1));
        }
    }

    @Override
    public void onNavigationIconClick(View v) {
        showExitDialog(R.string.pairing_step_exitSetup, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenUtils.setStatusBarMode(this, true);
        resumed = true;
        if (!getHelper().isWifiConnected()) {
            showExitDialog(R.string.pairing_step_phoneWifi, false);
        }
    }
}
