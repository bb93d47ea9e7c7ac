/*
 * Lets the user pick a time window of a video, loops playback inside that window, and exports it
 * with a closing card. A self-reposting runnable polls the player position and pushes it to the
 * clip view. The clip view's callbacks move the window and seek the player. The seeking flag makes
 * the poll skip reads until onSeekComplete clears it. Export renders a card bitmap, runs four
 * FFmpeg commands that cut the window and join it to an image clip, then opens the background
 * music screen on the result. Six thumbnails are decoded on a new thread and appended to a
 * horizontal strip.
 */
package com.dorvania.yicamera.activity.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.util.BitmapUtil2;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.MediaUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.VideoClipView;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.ffmpeg.FFmpegCommand;
import com.syvolin.ffmpeg.FFmpegExecutor;
import com.syvolin.log.AntsLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoClipActivity extends BaseVideoPlayerActivity implements View.OnClickListener {
    /**
     * Passed with the total duration to the clip view's setDurationRange when the player is
     * prepared; times in this class are milliseconds, as the divisions by 1000 for seconds show.
     */
    private static final int SEGMENT_DURATION = 3000;

    private VideoClipView videoClipView;
    private TextView clipDurationText;
    private EditText authorNameEdit;
    /**
     * Selected window in milliseconds; onPrepared resets it to the whole video and
     * onSectionChanged updates it from the clip view.
     */
    private int startTime = 0;
    private int endTime = 0;
    /**
     * Last position pushed to the clip view; updatePlaybackPosition only moves the marker forward
     * from it, so resets to 0 or startTime let it move back.
     */
    private int lastPlayPosition = 0;
    private CheckBox authorNameCheckBox;
    private Disposable thumbnailDisposable;
    private List<Bitmap> thumbnails = new ArrayList<>();
    private BaseRecyclerAdapter thumbnailAdapter;
    private RecyclerView thumbnailRecycler;
    /**
     * Volatile because it is set before seekTo and cleared in the player's onSeekComplete
     * callback; while true the poll does not read the player position.
     */
    private volatile boolean seeking = false;
    private Handler handler = new Handler();
    /**
     * Drives the position marker during playback; resumePlayback and onSectionDragEnd start it,
     * and pausePlayback, drag start and onPause stop it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped during a seek because the player may still report the pre-seek position,
            // which would snap the marker back.
            if (!seeking) {
                currentPosition = videoView.getCurrentPosition();
                updatePlaybackPosition();
            }
            // Reposts itself every 50 ms, so it keeps running until removeCallbacks drops the
            // pending post.
            handler.postDelayed(progressRunnable, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.video_clip_title));
        setContentView(R.layout.activity_video_clip);
        findView(R.id.btnNext).setOnClickListener(this);
        videoClipView = findView(R.id.videoClipView);
        videoClipView.setOnVideoSectionChangedListener(new SectionListener());
        videoClipView.setSupportDragProgress(false);
        clipDurationText = findView(R.id.tvClipDuration);
        authorNameEdit = findView(R.id.etAuthorName);
        authorNameCheckBox = findView(R.id.cbAuthorName);
        authorNameCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    authorNameEdit.setVisibility(View.VISIBLE);
                } else {
                    authorNameEdit.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Uses the author saved by a previous export if there is one, otherwise a default source
        // text built from the current user's name.
        String author = PreferenceManager.getInstance().getString("pref_key_timelapsed_author", getString(R.string.timelapse_videoSource, UserManager.getInstance().getUserInfo().getUserName()));
        authorNameEdit.setText(author);

        thumbnailRecycler = findView(com.syvolin.babycam.R.id.recyclerView);
        thumbnailAdapter = new BaseRecyclerAdapter(R.layout.item_video_editor_thumbnails) {
            @Override
            public void bindItem(SparseViewHolder viewHolder, int position) {
                viewHolder.getImageView(R.id.ivThumbnail).setImageBitmap(thumbnails.get(position));
            }

            @Override
            public int getItemCount() {
                return thumbnails.size();
            }
        };
        thumbnailRecycler.setAdapter(thumbnailAdapter);
        thumbnailRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Deferred with post so loadThumbnails runs after layout; it reads the recycler's measured
        // width and height to size each frame.
        thumbnailRecycler.post(new Runnable() {
            @Override
            public void run() {
                loadThumbnails();
            }
        });
    }

    /**
     * Translates clip view gestures into player seeks and window updates.
     */
    private final class SectionListener implements VideoClipView.OnVideoSectionChangedListener {

        @Override
        public void onProgressChanged(VideoClipView videoClipView, int newPosition) {
            AntsLog.d("VideoClipActivity", String.format("progress: %d", newPosition));
            // Seeks first, then records the position so the next poll compares against the
            // dragged-to point.
            seekPlayer(newPosition);
            currentPosition = newPosition;
        }

        @Override
        public void onSectionDragStart(VideoClipView videoClipView) {
            // Mutes and stops polling while a window edge is dragged, so audio scrubbing is silent
            // and the poll cannot move the marker under the finger.
            videoView.setMute(true);
            handler.removeCallbacks(progressRunnable);
        }

        @Override
        public void onSectionDragEnd(VideoClipView videoClipView) {
            videoView.setMute(false);
            // When the drag ends, playback restarts from the new window start and polling resumes.
            seekPlayer(startTime);
            handler.post(progressRunnable);
        }

        @Override
        public void onSectionChanged(VideoClipView videoEditor, int startTime, int endTime, int duration) {
            AntsLog.d("VideoClipActivity", String.format("startTime: %d endTime: %d duration: %d", startTime, endTime, endTime - startTime));
            // The parameters shadow the fields, hence the qualified assignments.
            VideoClipActivity.this.startTime = startTime;
            VideoClipActivity.this.endTime = endTime;
            currentPosition = startTime;
            // Reset so the marker may jump back to a start that is earlier than the previous play
            // position.
            lastPlayPosition = 0;
            videoClipView.setCurrentPosition(currentPosition);
            int segmentDuration = videoEditor.getVideoSegmentDuration();
            // getVideoSegmentDuration is divided by 1000, so a window under one second shows 0;
            // non-positive lengths leave the old text.
            if (segmentDuration > 0) {
                clipDurationText.setText(String.format(getString(R.string.timelapse_clipVideo_selected),
                        segmentDuration / 1000));
            }
        }
    }


    private void seekPlayer(int position) {
        AntsLog.d("VideoClipActivity", "attempt to seek: " + position);
        // Set before seekTo so a poll that runs before the seek finishes does not read a stale
        // position.
        seeking = true;
        videoView.seekTo(position);
    }

    /**
     * Keeps playback inside the window and the marker monotonic. With a 10000 ms video and window
     * 2000–5000, a poll reading 5040 sets currentPosition to 2000 and seeks there. With window
     * 2000–10000, endTime equals savedPosition, so no seek happens here and onCompletion loops
     * instead.
     */
    private void updatePlaybackPosition() {
        AntsLog.d("VideoClipActivity", "videoView= " + currentPosition +
                " editorView " + videoClipView.getCurrentPosition() + "  startTs: " + startTime + " endTs: " + endTime + " lastPlayPosition:" + lastPlayPosition);
        if (currentPosition > endTime && endTime != savedPosition) {
            currentPosition = startTime;
            lastPlayPosition = 0;
            seekPlayer(startTime);
        } else if (currentPosition < startTime) {
            currentPosition = startTime;
        }
        // Filters backward jitter: if lastPlayPosition is 4000 and a poll returns 3900, the marker
        // stays put; position 0 is always accepted.
        if (currentPosition >= lastPlayPosition || currentPosition == 0) {
            videoClipView.setCurrentPosition(currentPosition);
            lastPlayPosition = currentPosition;
        }
    }


    @Override
    protected void resumePlayback() {
        // Guarded so repeated calls do not post another chain of the polling runnable.
        if (!videoView.isPlaying()) {
            AntsLog.d("VideoClipActivity", " getCurrentPosition: " + videoView.getCurrentPosition() + " mCurrentDuration: " + currentPosition +
                    " videoEditor: " + videoClipView.getCurrentPosition());
            videoView.start();
            handler.post(progressRunnable);
        }
    }

    @Override
    protected void pausePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            handler.removeCallbacks(progressRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // Paused first so polling stops and the player does not play during the export.
                pausePlayback();
                exportWithAuthor(authorNameCheckBox.isChecked());
                break;
        }
    }

    /**
     * Works out the card text: when checked, empty input falls back to the default source text and
     * non-empty input is saved for next time; unchecked gives an empty card text.
     */
    private void exportWithAuthor(boolean withAuthor) {
        String copyright = authorNameEdit.getText().toString().trim();
        if (withAuthor) {
            if (TextUtils.isEmpty(copyright)) {
                copyright = getString(R.string.timelapse_videoSource, UserManager.getInstance().getUserInfo().getUserName());
            } else {
                PreferenceManager.getInstance().putString("pref_key_timelapsed_author", copyright);
            }
        } else {
            copyright = "";
        }
        // Formats seconds with milliseconds for FFmpeg: a start of 12345 ms becomes "12.345".
        String startTime = (this.startTime / 1000) + "." + String.format(Locale.US, "%03d", this.startTime % 1000);
        // Whole seconds only, truncated: a window of 2000–7800 ms gives "5", so up to 999 ms at
        // the end is dropped.
        String duration = String.valueOf((endTime - this.startTime) / 1000);
        exportClip(copyright, videoInfo.filePath, startTime, duration);
    }

    private void exportClip(String copyright, String path, String start, String duration) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Source width and height, used so the image clip matches the cut clip's frame size.
        int[] videoSize = MediaUtil.getVideoSize(path);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_yi_logo_white);
        int screenWidth = ScreenUtils.screenWidth;
        // Card is screen width by a 16:9 height with integer division, for example 1080 by 607.
        Bitmap copyrightBmp = BitmapUtil2.composeCenteredBitmap(screenWidth, screenWidth * 9 / 16,
                getResources().getColor(R.color.black80), logo, copyright, ScreenUtils.dpToPx(10.0f), Color.WHITE, ScreenUtils.spToPx(5.0f));
        String imageJPG = FileUtils.createTempFilePath(this, ".png");
        String videoImageTs = FileUtils.createTempFilePath(this, ".ts");
        String videoCrop = FileUtils.createTempFilePath(this, ".mp4");
        String videoMPG = FileUtils.createTempFilePath(this, ".ts");
        String videoOut = FileUtils.createTempFilePath(this, ".mp4");
        boolean success = BitmapUtil2.saveBitmap(copyrightBmp, imageJPG, Bitmap.CompressFormat.PNG);//生成图片
        if (success) {
            // The image clip is made at the source video's size so it can be joined to the cut
            // clip. toTsCommand reads the output of cutCommand, and concatCommand joins
            // toTsCommand's output with imageClipCommand's, so the commands are passed in that order.
            FFmpegCommand imageClipCommand = FFmpegCommand.fromImage(imageJPG, 1, videoImageTs, videoSize[0] + "x" + videoSize[1]);
            FFmpegCommand cutCommand = FFmpegCommand.clip(path, videoCrop, start, duration);
            FFmpegCommand toTsCommand = FFmpegCommand.toTs(videoCrop, videoMPG);
            FFmpegCommand concatCommand = FFmpegCommand.concat(videoMPG, videoImageTs, videoOut);
            // Dismissed in both executor callbacks; if saving the card fails, the dialog is never
            // shown.
            showLoadingDialog(getString(R.string.timelapse_clipingVideo_processing));
            FFmpegExecutor.execute(new FFmpegExecutor.Callback() {
                @Override
                public void onSuccess() {
                    dismissLoadingDialog();
                    getHelper().showMessage(R.string.timelapse_clipVideo_success);
                    FileUtils.deleteSiblings(videoOut);
                    openBackgroundMusic(videoOut);
                }

                @Override
                public void onError(int error) {
                    dismissLoadingDialog();
                    getHelper().showMessage(R.string.timelapse_clipVideo_failed);
                }
            }, imageClipCommand, cutCommand, toTsCommand, concatCommand);
        } else {
            // Reached when the card bitmap could not be written, before any FFmpeg work starts.
            getHelper().showMessage(R.string.timelapse_clipVideo_failed);
        }
    }

    /**
     * Hands the exported file on in a new VideoInfo whose only field set is filePath.
     */
    private void openBackgroundMusic(String clipExportPath) {
        Intent intent = new Intent(this, VideoBackgroundMusicActivity.class);
        VideoInfo video = new VideoInfo();
        video.filePath = clipExportPath;
        intent.putExtra("videoInfo", video);
        startActivity(intent);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        super.onPrepared(mp);
        AntsLog.d("VideoClipActivity", "onPrepared " + currentPosition);
        // savedPosition holds the total duration from here on; updatePlaybackPosition and
        // onCompletion compare against it.
        savedPosition = videoView.getDuration();
        // The window, counters and marker are all reset to cover the whole video each time the
        // player is prepared.
        videoClipView.setDurationRange(savedPosition, SEGMENT_DURATION);
        startTime = 0;
        endTime = savedPosition;
        lastPlayPosition = 0;
        currentPosition = 0;
        videoClipView.setCurrentPosition(0);
        videoClipView.setStartTime(startTime);
        videoClipView.setEndTime(endTime);
        // The label stays hidden when the duration is unknown or zero.
        if (savedPosition > 0) {
            clipDurationText.setText(String.format(getString(R.string.timelapse_clipVideo_selected), savedPosition / 1000));
            clipDurationText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // The right button closes the screen, the left one only dismisses; returning true marks
        // the error as handled by this activity.
        getHelper().showConfirmDialog(R.string.timelapse_hint_cannotPlay, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                finish();
            }
        });
        return true;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Restarts from the window start instead of stopping, so a window ending at the video's
        // end still loops.
        super.onCompletion(mp);
        AntsLog.d("VideoClipActivity", "video play completion mVideoTotalLength : " + mp.getDuration() + " mp: " + mp.getCurrentPosition());
        // Set to the duration while lastPlayPosition is set to startTime, so the next poll
        // re-reads the real position.
        currentPosition = savedPosition;
        lastPlayPosition = startTime;
        videoClipView.setCurrentPosition(startTime);
        seekPlayer(startTime);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressRunnable);
        // Stops any running export when the screen leaves the foreground, along with the position
        // polling.
        FFmpegExecutor.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the thumbnail stream so no more frames are added after destroy; the list is
        // cleared and dropped afterwards.
        thumbnailDisposable.dispose();
        thumbnails.clear();
        thumbnails = null;
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        super.onSeekComplete(iMediaPlayer);
        AntsLog.d("VideoClipActivity", "seek complete actual position:  " + iMediaPlayer.getCurrentPosition());
        // Re-enables polling and resets the forward-only filter, so a seek that lands earlier than
        // requested still moves the marker.
        seeking = false;
        lastPlayPosition = 0;
    }

    /**
     * Decodes six evenly spaced frames on a new thread and appends each one on the main thread as
     * it arrives.
     */
    private void loadThumbnails() {
        thumbnailDisposable = Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(videoInfo.filePath);
                    // The duration metadata is in milliseconds; multiplying by 1000 gives
                    // microseconds, the unit getFrameAtTime takes.
                    final long mVideoTotalLength = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                    final int thumbNum = 6;
                    // For a 12 s video, 12,000,000 / 6 gives frames near 0, 2, 4, 6, 8 and 10 s.
                    long interval = mVideoTotalLength / thumbNum;
                    int width = thumbnailRecycler.getMeasuredWidth();
                    int height = thumbnailRecycler.getMeasuredHeight();
                    for (int i = 0; i < thumbNum; i++) {
                        // OPTION_CLOSEST_SYNC returns the nearest key frame, so frames may sit a
                        // little away from the requested times.
                        Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime(interval * i, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frameAtTime != null) {
                            // Each frame is scaled to a sixth of the strip width and its full
                            // height so six fill the row; null frames are skipped, leaving fewer
                            // items.
                            emitter.onNext(Bitmap.createScaledBitmap(frameAtTime, width / 6, height, false));
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    emitter.onError(e);
                } finally {
                    // Released in finally so the retriever is freed whether extraction succeeds or
                    // fails.
                    mediaMetadataRetriever.release();
                }
                emitter.onComplete();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(thumb -> {
                    thumbnails.add(thumb);
                    // Notifies just the new item so the strip grows one frame at a time.
                    thumbnailAdapter.notifyItemInserted(thumbnails.size() - 1);
                }, throwable -> {
                    // Shows the error text to the user; no frames are added after an error.
                    getHelper().showMessageText(" Extract thumbnail failed ! " + throwable.toString());
                    System.gc();
                });
    }

}
