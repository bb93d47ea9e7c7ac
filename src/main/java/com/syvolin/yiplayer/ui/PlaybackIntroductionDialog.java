/*
 * Plays an introduction video in a dialog, sized to the video width and height stored in the
 * activity-scoped MultiPlayerViewModel, and closes itself when the video ends or fails. Playback
 * starts by itself once the player reports it is prepared. A 100 ms RxJava ticker on the main
 * thread copies position and duration, in whole seconds, to a read-only seek bar and two mm:ss
 * labels. The play button pauses or resumes the video and stops or restarts that ticker, and
 * onPause and onDestroyView stop playback and release the player.
 */
package com.syvolin.yiplayer.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.syvolin.base.ui.BaseDialogFragment;
import com.syvolin.base.view.media.IjkVideoView;
import com.syvolin.yiplayer.R;
import com.syvolin.yiplayer.viewmodel.MultiPlayerViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlaybackIntroductionDialog extends BaseDialogFragment {

  private MultiPlayerViewModel viewModel;

  private IjkVideoView videoView;

  private SeekBar progressBar;
  private LinearLayout timeLayout;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageView playButton;

  private Disposable progressDisposable;

  @Override
  public int getLayoutId() {
    return R.layout.fragment_playback_introduction_dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewModel = ViewModelProviders.of(getActivity()).get(MultiPlayerViewModel.class);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    videoView = view.findViewById(R.id.antsVideoView);
    // The video view takes the stored width and height in pixels and is centred in its parent.
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(viewModel.getVideoWidth(), viewModel.getVideoHeight());
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    videoView.setLayoutParams(layoutParams);
    videoView.setOnClickListener(this::onClick);
    videoView.setOnCompletionListener(new VideoCompletionListener());
    videoView.setOnErrorListener(new VideoErrorListener());
    // The prepared listener starts playback, so the video begins without a tap.
    videoView.setOnPreparedListener(new VideoPreparedListener());
    videoView.release(true);
    videoView.setVideoPath("https://files.example/app/multi_playback_introduction.mp4");
    videoView.requestFocus();

    progressBar = view.findViewById(R.id.videoSeekBar);
    progressBar.setPadding(0, 0, 0, 0);
    // Disabled, so the bar only displays progress and cannot be used to seek.
    progressBar.setEnabled(false);

    timeLayout = view.findViewById(R.id.llTime);
    currentTimeView = view.findViewById(R.id.currentTime);
    totalTimeView = view.findViewById(R.id.totalTime);

    playButton = view.findViewById(R.id.ivPlay);
    playButton.setOnClickListener(this::onClick);

    view.findViewById(R.id.ivBack).setOnClickListener(this::onClick);
    startProgressUpdates();
  }

  public void onClick(View view) {
    if (view.getId() == R.id.antsVideoView) {
      // Clicks on the video itself are ignored.
    } else if (view.getId() == R.id.ivPlay) {
      if (videoView.isPlaying()) {
        // Disposing stops the progress ticker while the video is paused; the start branch creates
        // a new one.
        if (progressDisposable != null && !progressDisposable.isDisposed()) {
          progressDisposable.dispose();
        }
        playButton.setImageResource(R.drawable.video_play);
        videoView.pause();
      } else {
        videoView.start();
        startProgressUpdates();
        playButton.setImageResource(R.drawable.video_pause);
      }
    } else if (view.getId() == R.id.ivBack) {
      dismissAllowingStateLoss();
    }
  }

  private void startProgressUpdates() {
    progressDisposable = io.reactivex.Observable.interval(100L, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .as(com.uber.autodispose.AutoDispose.autoDisposable(getScopeProvider()))
        .subscribe(new Consumer<Long>() {
          @Override public void accept(Long interval) throws Exception {
            // Updates are skipped while the duration is zero or negative, and the time row is made
            // visible only once a positive duration is read.
            int duration = videoView.getDuration();
            if (duration > 0) {
              // Max and progress are both in whole seconds, so a 95500 ms video gives a max of 95
              // and the bar moves once per second despite the 100 ms tick.
              progressBar.setMax(duration / 1000);
              progressBar.setProgress(videoView.getCurrentPosition() / 1000);

              timeLayout.setVisibility(View.VISIBLE);
              totalTimeView.setText(formatTime(duration / 1000));
              currentTimeView.setText(formatTime(videoView.getCurrentPosition() / 1000));
            }
          }
        });
  }

  private String formatTime(long seconds) {
    // Minutes are taken modulo 60 and only minutes and seconds are printed: 754 s gives 12 and 34,
    // shown as 12:34.
    long minute = (seconds / 60) % 60;
    long hour = seconds / 60 / 60;
    long second = seconds % 60;
    return String.format("%02d:%02d", minute, second);
  }

  private final class VideoPreparedListener implements IMediaPlayer.OnPreparedListener {
    @Override public void onPrepared(IMediaPlayer mp) {
      videoView.start();
    }
  }

  private final class VideoErrorListener implements IMediaPlayer.OnErrorListener {
    @Override public boolean onError(IMediaPlayer mp, int what, int extra) {
      // Reports the error as handled and closes the dialog, as on completion.
      dismissAllowingStateLoss();
      return true;
    }
  }

  private final class VideoCompletionListener implements IMediaPlayer.OnCompletionListener {
    @Override public void onCompletion(IMediaPlayer mp) {
      dismissAllowingStateLoss();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // The play button image is not changed here, so after a pause from the lifecycle a tap on the
    // button takes the start branch, because isPlaying is then false.
    if (videoView != null && videoView.isPlaying()) {
      videoView.pause();
    }

    if (progressDisposable != null && !progressDisposable.isDisposed()) {
      progressDisposable.dispose();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The null check covers a view that was never created.
    if (videoView != null) {
      videoView.stopPlayback();
      videoView.release(true);
    }
  }

}
