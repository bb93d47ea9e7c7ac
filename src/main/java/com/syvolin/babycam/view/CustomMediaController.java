/*
 * Wraps an Android MediaPlayer behind a play/pause image, a 0–100 seek bar and two mm:ss labels,
 * and tracks the player's lifecycle in its own State field. setDataSource creates or resets the
 * player, starts asynchronous preparation and installs listeners that move the state to PREPARED,
 * STOPPED or NONE. initView wires the click and seek handlers, which act only in playable states.
 * While playing, a Timer posts a refresh to the seek bar every 50 ms, and release frees the player
 * and marks it RELEASED.
 */
package com.syvolin.babycam.view;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvolin.log.AntsLog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class CustomMediaController {
    private static final String TAG = "CustomMediaController";
    /**
     * MediaPlayer 自身不暴露当前状态，这里维护一个状态变量，
     * 只在 PREPARED、STARTED、PAUSED、STOPPED 等可播放状态下操作播放器。
     */
    enum State{
        NONE,INIT,PREPARED,STARTED,PAUSED,STOPPED,RELEASED;
        private int val = 0;

    };
    private MediaPlayer player;
    private TextView tvCurrentProgress;
    private TextView tvTotalProgress;
    private SeekBar seekBar;
    private ImageView musicControl;
    private Timer updateSeekBarTimer;
    private State state = State.NONE;

    public CustomMediaController() {
    }

    public CustomMediaController(TextView tvCurrentProgress, TextView tvTotalProgress, SeekBar seekBar, ImageView musicControl) {
        this.tvCurrentProgress = tvCurrentProgress;
        this.tvTotalProgress = tvTotalProgress;
        this.seekBar = seekBar;
        this.musicControl = musicControl;
        initView();
    }

    /**
     * Formats seconds as zero-padded minutes and seconds; 125 gives minute 2 and s 5, so "02:05".
     * Minutes are not capped at 59, so 3700 gives "61:40".
     */
    private String getProgress(int seconds) {
        DecimalFormat df = new DecimalFormat("00");
        int minute = seconds/60;
        int s = seconds%60;
        Log.i(TAG, "getProgress: " + minute + "  " + s);
        return df.format(minute) + ":" +df.format(s);
    }

    private State getState(){
        return state;
    }

    private void initView() {
        // The selected flag mirrors whether playback is running, so it starts unselected.
        musicControl.setSelected(false);
        musicControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap toggles play and pause: PREPARED and PAUSED start playback, STARTED pauses
                // it, and STOPPED rewinds to 0 first so a finished clip replays from the start. In
                // INIT, NONE or RELEASED the tap does nothing.
                if (getState().equals(State.PREPARED)) {
                    player.start();
                    setState(State.STARTED);
                    musicControl.setSelected(true);
                    startSeekBarUpdate();
                } else if (getState().equals(State.PAUSED)) {
                    player.start();
                    setState(State.STARTED);
                    musicControl.setSelected(true);
                    startSeekBarUpdate();
                } else if (getState().equals(State.STARTED)) {
                    player.pause();
                    setState(State.PAUSED);
                    musicControl.setSelected(false);
                    stopSeekBarUpdate();
                } else if (getState().equals(State.STOPPED)) {
                    player.seekTo(0);
                    player.start();
                    setState(State.STARTED);
                    musicControl.setSelected(true);
                    startSeekBarUpdate();
                }
            }
        });
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking only happens while the player holds prepared media, and it resumes
                // playback even if the player was paused or stopped.
                if (getState().equals(State.PREPARED) ||
                        getState().equals(State.PAUSED) ||
                        getState().equals(State.STARTED) ||
                        getState().equals(State.STOPPED)) {
                    // Progress is a percentage of the duration in milliseconds; for a 200000 ms
                    // clip at progress 30, 200000*30*0.01 = 60000 ms, and dividing by 1000 shows
                    // "01:00".
                    tvCurrentProgress.setText(getProgress((int)(player.getDuration() * seekBar.getProgress() * 0.01f / 1000)));
                    player.seekTo((int) (player.getDuration() * seekBar.getProgress() * 0.01f));
                    player.start();
                    setState(State.STARTED);
                    musicControl.setSelected(true);
                    startSeekBarUpdate();
                }
            }
        });


    }

    private void setState(State state){
        this.state = state;
    }

    private void startSeekBarUpdate() {
        Log.i(TAG, "startSeekBarUpdate: ");
        // A cancelled java.util.Timer cannot schedule new tasks, so the old one is cancelled and
        // replaced on every start. The timer must already exist; setDataSource creates one before
        // any playable state is reached.
        updateSeekBarTimer.cancel();
        updateSeekBarTimer.purge();
        updateSeekBarTimer = new Timer();
        updateSeekBarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks run on the timer's own thread, so each one posts its work to the seek bar
                // to touch views and the player on the UI thread.
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the tick once the player is released or has reported an error.
                        if (state == State.RELEASED || state == State.NONE) {
                            return;
                        }
                        int currentPosition = player.getCurrentPosition();
                        Log.i(TAG, "run: " + currentPosition);
                        int currentTime = currentPosition /1000;
                        // Ignores a position past the duration in whole seconds.
                        if (currentTime > player.getDuration()/1000) {
                            return;
                        }
                        // Converts position to a whole percentage by truncation; 45000 ms of a
                        // 200000 ms clip gives 0.225, so progress 22.
                        float f = 1.0f * currentPosition /player.getDuration();
                        int progress = (int) (f * 100f);
                        Log.i(TAG, "run: after calculated: " + progress);
                        seekBar.setProgress(progress);
                        tvCurrentProgress.setText(getProgress(currentTime));

                    }
                });
            }
        }, 0, 50);
    }

    /**
     * Only cancels; the next start builds a new timer.
     */
    private void stopSeekBarUpdate(){
        if (updateSeekBarTimer != null)
        updateSeekBarTimer.cancel();
    }

    /**
     * Cancels updates, stops playback if it is running and frees the player. Because the state
     * becomes RELEASED, a later setDataSource builds a new player.
     */
    public void release() {
        if (updateSeekBarTimer != null) {
            updateSeekBarTimer.cancel();
            updateSeekBarTimer.purge();
        }

        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player!= null)
            player.release();
        setState(State.RELEASED);
    }

    public void setDataSource(String url) {
        // A released player cannot be reused, so a new one is made; otherwise reset returns the
        // existing one to idle before a new source is set.
        if (player == null || getState().equals(State.RELEASED)) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        try {
            player.setDataSource(url);
            // Preparation finishes in the background, and until onPrepared fires the state stays
            // INIT and taps are ignored.
            player.prepareAsync();
            setState(State.INIT);
            if (updateSeekBarTimer != null) {
                updateSeekBarTimer.cancel();
                updateSeekBarTimer.purge();
            }
            // Fresh timer for this source, ready for startSeekBarUpdate.
            updateSeekBarTimer = new Timer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    setState(State.PREPARED);
                    tvTotalProgress.setText(getProgress(player.getDuration() / 1000));
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopSeekBarUpdate();
                    seekBar.setProgress(100);
                    tvCurrentProgress.setText(getProgress(player.getDuration()/1000));
                    musicControl.setSelected(false);
                    setState(State.STOPPED);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    AntsLog.e(TAG, "error: " + what);
                    stopSeekBarUpdate();
                    musicControl.setSelected(false);
                    setState(State.NONE);
                    // Returning true marks the error handled, so the completion listener is not
                    // called. NONE blocks taps, seeks and timer refreshes until a new source is
                    // set.
                    return true;
                }
            });
            // Reattaches the handlers and resets the seek bar to 0 for the new source.
            initView();


        } catch (IOException e) {
            e.printStackTrace();
            // A failed source leaves the state NONE, so the controls stay inactive.
            setState(State.NONE);
        }
    }

    public void stop() {
        if (updateSeekBarTimer != null) {
            updateSeekBarTimer.cancel();
            updateSeekBarTimer.purge();
        }
        // Paused rather than stopped, so the player stays prepared and a later click can seek to
        // the start and play again.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        // STOPPED makes the next tap seek to 0 and start again.
        setState(State.STOPPED);

    }

    /**
     * Points the controller at new views and reattaches the click and seek handlers to them; the
     * player and its state are kept.
     */
    public void updateView(TextView tvCurrentProgress, TextView tvTotalProgress, SeekBar seekBar, ImageView musicControl) {
        this.tvCurrentProgress = tvCurrentProgress;
        this.tvTotalProgress = tvTotalProgress;
        this.seekBar = seekBar;
        this.musicControl = musicControl;
        initView();
    }
}
