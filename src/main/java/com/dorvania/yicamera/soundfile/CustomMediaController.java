/*
 * Drives a MediaPlayer for one audio file and keeps a play button, a seek bar and two time labels
 * in step with it. bindViews wires the views, and prepare(path) loads the source asynchronously. A
 * private State value, changed only through setState, decides what each click or seek does. Both
 * bindViews and prepare must run before use: the listeners read the views and the player, and
 * progress updates need the Timer that prepare creates. While playing, a Timer posts to the seek
 * bar every 50 ms to copy the player position into the bar and label; completion, errors, stop and
 * release cancel it.
 */
package com.dorvania.yicamera.soundfile;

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
	/**
	 * INIT means prepareAsync has been issued and onPrepared has not yet arrived, so clicks and
	 * seeks are ignored until then.
	 */
	enum State{
		NONE,INIT,PREPARED,STARTED,PAUSED,STOPPED,RELEASED
	}
	
	private State state = State.NONE;
	private TextView currentTimeView;
	private TextView durationView;
	private SeekBar seekBar;
	private ImageView playButton;
	private MediaPlayer mediaPlayer;
	private Timer seekTimer;
	
	/**
	 * Whole seconds become a zero-padded minutes:seconds label, e.g. 125 gives 02:05; minutes are
	 * not capped, so 6000 seconds gives 100:00.
	 */
	private String formatTime(int seconds) {
		DecimalFormat df = new DecimalFormat("00");
		int minute = seconds / 60;
		int second = seconds % 60;
		Log.i("CustomMediaController", "getProgress: "+minute+"  "+second);

		return df.format(minute)+":"+df.format(second);
	}
	
	private State getState() {
		return this.state;
	}
	private void setupListeners() {
		this.playButton.setSelected(false);
		// A selected button means playing. A click in INIT or NONE does nothing.
		this.playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 处于准备完毕的状态，点击后开始播放
				if (getState().equals(State.PREPARED)) {
					mediaPlayer.start();
					setState(State.STARTED);
					playButton.setSelected(true);
					startSeekBarUpdate();
				}
				//处于暂停的状态，点击后开始播放
				else if (getState().equals(State.PAUSED)) {
					mediaPlayer.start();
					setState(State.STARTED);
					playButton.setSelected(true);
					startSeekBarUpdate();
				}
				//处于播放状态，点击后音乐暂停
				else if (getState().equals(State.STARTED)) {
					mediaPlayer.pause();
					setState(State.PAUSED);
					playButton.setSelected(false);
					cancelSeekBarUpdate();
				}
				//已经播放结束，点击后从头重新播放
				else if (getState().equals(State.STOPPED)) {
					// After completion the position is at the end, so it is rewound before
					// starting again.
					mediaPlayer.seekTo(0);
					mediaPlayer.start();
					setState(State.STARTED);
					playButton.setSelected(true);
					startSeekBarUpdate();
				}
			}
		});		
		this.seekBar.setProgress(0);
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//当处于准备完毕、播放、暂停、停止状态时，允许拖动改变播放位置
				if (getState().equals(State.PREPARED) || getState().equals(State.PAUSED)
						|| getState().equals(State.STARTED) || getState().equals(State.STOPPED)) {
					// Progress is a percentage of the duration: with a 200000 ms file and progress
					// 25 the target is 50000 ms, shown as 00:50. Seeking from any of these states
					// also starts playback.
					currentTimeView.setText(formatTime((int) (mediaPlayer.getDuration() * seekBar.getProgress() * 0.01f) / 1000));
					mediaPlayer.seekTo((int) (mediaPlayer.getDuration() * seekBar.getProgress() * 0.01f));
					mediaPlayer.start();
					setState(State.STARTED);
					playButton.setSelected(true);
					startSeekBarUpdate();
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}
	// 设置控制器的状态
	private void setState(State state) {
		this.state = state;
	}
	// 开启更新计时器，该计时器每50毫秒触发一次
	private void startSeekBarUpdate() {
		Log.i("CustomMediaController", "startSeekBarUpdate: ");
		// A cancelled Timer cannot be scheduled again, so the old one is discarded and a fresh one
		// is built; this line expects seekTimer to be non-null, which prepare ensures.
		seekTimer.cancel();
		seekTimer.purge();
		seekTimer = new Timer();
		seekTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's background thread, so the view work is posted
				// to the UI thread through the seek bar.
				seekBar.post(new Runnable() {				
					@Override
					public void run() {
						// Skips reading the player once it is released, or after an error has left
						// the state at NONE.
						if (state != State.RELEASED && state != State.NONE) {
							int pos = mediaPlayer.getCurrentPosition();
							Log.i("CustomMediaController", "run: "+pos);
							int smallPos = pos/1000;
							if (smallPos > (mediaPlayer.getDuration()/1000)) {
								return;
							}
							// Percentage of elapsed time, e.g. 30000 ms of 120000 ms gives 25.
							int progress = (int)(pos * 1f / mediaPlayer.getDuration() * 100);
							Log.i("CustomMediaController", "run: after calculated: " + progress);
							seekBar.setProgress(progress);
							currentTimeView.setText(formatTime(smallPos));
						}
					}
				});
			}
		}, 0, 50);
	}
	//取消更新计时器
	private void cancelSeekBarUpdate() {
		// Only cancels; the next startSeekBarUpdate creates a new Timer.
		if (this.seekTimer != null) {
			this.seekTimer.cancel();
		}
	}
	
	// 释放资源
	public void release() {
		if (this.seekTimer != null ) {
			this.seekTimer.cancel(); // 取消计时器
			this.seekTimer.purge();
		}
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.stop();
		}
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release(); // 释放MediaPlayer对象
		}
		this.setState(State.RELEASED);
	}
	
	// 异步准备MediaPlayer对象
	public void prepare(String path) {
		// A released player cannot be reused, so a new one is built; otherwise reset returns the
		// existing player to idle so a new data source can be set.
		if (this.mediaPlayer == null || getState().equals(State.RELEASED)) {
			this.mediaPlayer = new MediaPlayer();
		}else {
			mediaPlayer.reset();
		}
		
		try {
			mediaPlayer.setDataSource(path);
			this.mediaPlayer.prepareAsync();
			// Stays INIT until onPrepared switches it to PREPARED.
			this.setState(State.INIT);
			
			if (this.seekTimer != null) {
				this.seekTimer.cancel();
				this.seekTimer.purge();
			}
			// startSeekBarUpdate cancels and replaces this Timer, so it must exist before the
			// first click.
			this.seekTimer = new Timer();
			
			//准备完成时的事件监听
			this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					setState(State.PREPARED);
					durationView.setText(formatTime(mediaPlayer.getDuration()/1000));
				}
			});
			
			//播放完成时的事件监听
			this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
				@Override
				public void onCompletion(MediaPlayer player) {
					cancelSeekBarUpdate();
					// Forces the bar and label to the full length, since the last 50 ms tick may
					// have fired before the end.
					seekBar.setProgress(100);
					currentTimeView.setText(formatTime(mediaPlayer.getDuration() / 1000));
					playButton.setSelected(false);
					setState(State.STOPPED);
				}
			});
			
			//异常时的事件监听
			this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
				    //发生错误时记录错误码并返回已处理
					AntsLog.e("CustomMediaController", "error: " + what);
					cancelSeekBarUpdate();
					playButton.setSelected(false);
					setState(State.NONE);
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			
			// Re-installs the view listeners, replacing the ones set in bindViews.
			this.setupListeners();
			
		} catch (IOException e) {
			e.printStackTrace();
			// When the data source fails, the state falls back to NONE, where clicks and seeks are
			// ignored.
			this.setState(State.NONE);
		}
	}
	
	// 停止播放
	public void stop() {
		if (this.seekTimer != null) {
			this.seekTimer.cancel();
			this.seekTimer.purge();
		}
		// Paused rather than stopped, so the player stays prepared and a later click can seek to
		// the start and play again.
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.pause();
		}
		this.setState(State.STOPPED);
	}
	
	// 绑定控件
	public void bindViews(TextView current, TextView duration, SeekBar seek, ImageView play ) {
		this.currentTimeView = current;
		this.durationView = duration;
		this.seekBar = seek;
		this.playButton = play;
		// Listeners set here only act once prepare has moved the state past INIT.
		this.setupListeners();
	}
}
