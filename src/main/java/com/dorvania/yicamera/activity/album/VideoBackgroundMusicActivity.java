/*
 * Lets the user put background music under a video: none, one of three bundled tracks, or an audio
 * file picked in AudioSelectActivity. While previewing, the video is muted when music is chosen
 * and the music plays on its own looping MediaPlayer, restarted with the video from the start. On
 * "next", it saves the video unchanged when no music is chosen. Otherwise it runs FFmpeg to repeat
 * the audio to the video's length, merge it in and cut the result. saveVideo then copies the
 * output into the DCIM folder and announces it to the media scanner and AlbumManager. Finally it
 * opens the new video, closing this screen and two earlier ones.
 */
package com.dorvania.yicamera.activity.album;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.message.TimelapsedAlertVideoPlayActivity;
import com.dorvania.yicamera.base.ActivityStack;
import com.dorvania.yicamera.bean.AudioInfo;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.MediaUtil;
import com.syvolin.ffmpeg.FFmpegCommand;
import com.syvolin.ffmpeg.FFmpegExecutor;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 添加背景音乐
 */
public class VideoBackgroundMusicActivity extends BaseVideoPlayerActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "VideoBackgroundMusicActivity";
    private String audioPath;
    /**
     * -1 means no bundled track is chosen; otherwise it holds a raw resource id.
     */
    private int audioResId = -1;
    /**
     * True whenever some music is chosen, so the video's own sound is silenced in the preview.
     */
    private boolean mute;
    private MediaPlayer musicPlayer;
    /**
     * Both durations are whole seconds, set only in generateVideo.
     */
    private int videoDuration;
    private int audioDuration;
    private RadioButton mineRadio;
    private RadioGroup musicGroup;
    /**
     * The last file returned by the picker; it lets the "mine" option be reselected without
     * picking again.
     */
    private AudioInfo selectedAudio;


    /**
     * 重新播放
     */
    private void restartMusic() {
        // Also applies the current mute choice and seeks to 0, so the video restarts together with
        // the music started after it.
        videoView.setMute(mute);
        if (!videoView.isPlaying()) {
            videoView.start();
        }
        videoView.seekTo(0);
    }




    private void generateVideo() {
        // With no music, the original video file is copied out unchanged.
        if (TextUtils.isEmpty(audioPath) && audioResId == -1) {
            showLoadingDialog(getString(R.string.timelapse_hint_checkInMobile));
            saveVideo(videoInfo.filePath);
            return;
        }

        // A bundled track is first copied out of the raw resources to a file named after its
        // resource id, since FFmpeg needs a file path.
        final String path = audioResId != -1 ?
                FileUtils.getAudioFilePath(this, audioResId + ".mp3") :
                audioPath;
        if (audioResId != -1) {
            FileUtils.copyRawResource(getApplicationContext(), audioResId, path);
        }
        File audiFile = new File(path);

        if (!audiFile.exists()) {
            saveVideo(videoInfo.filePath);
            return;
        }
        // Milliseconds to seconds by integer division, e.g. 65400 becomes 65.
        audioDuration = (int) MediaUtil.getVideoDuration(path) / 1000;
        videoDuration = (int) (MediaUtil.getVideoDuration(videoInfo.filePath) / 1000);
        AntsLog.d(TAG, " videoDuration: " + videoDuration + " audioDuration： " + audioDuration);
        // Example: a 65 s video and 20 s audio gives 3 repeats; audio longer than the video, or of
        // zero length, gives 0.
        final int loopCount = audioDuration == 0 ? 0 : videoDuration / audioDuration;
        //reJusticCommand 重复音乐的命令
        final FFmpegCommand reJusticCommand;
        String outPut = FileUtils.createFilePath(this, ".aac");
        // Built even when loopCount is 0; it is dropped from the list below in that case.
        reJusticCommand = FFmpegCommand.repeatAudio(path, outPut, loopCount);
        //重复音乐后剪辑出来的音乐
        String aacFile = loopCount != 0 ? outPut : path;
        final String mergeFile = FileUtils.createFilePath(this, ".mp4");
        final String cutFile = FileUtils.createFilePath(this, ".mp4");
        FFmpegCommand mergeCommand = FFmpegCommand.mergeAudioVideo(videoInfo.filePath, aacFile, mergeFile, true);
        // Trims the merged file to one second less than the video's whole-second length, e.g. 64
        // for a 65 s video.
        FFmpegCommand cutCommand = FFmpegCommand.cutVideo(mergeFile, cutFile, videoDuration - 1);
        List<FFmpegCommand> commands = new ArrayList<>();
        commands.addAll(Arrays.asList(reJusticCommand, mergeCommand, cutCommand));
        // Index 0 is the repeat command, since the list order is repeat, merge, cut.
        if (loopCount == 0) {
            commands.remove(0);
        }
        FFmpegCommand[] commandAttays = new FFmpegCommand[commands.size()];
        commands.toArray(commandAttays);
        //----命令执行----
        showLoadingDialog(getString(R.string.timelapse_hint_checkInMobile));
        // Commands run in array order; each uses the output of the one before, and cutFile from
        // the last is what gets saved.
        FFmpegExecutor.execute(new FFmpegExecutor.Callback() {
            @Override
            public void onSuccess() {
                FileUtils.deleteSiblings(cutFile);
                saveVideo(cutFile);
            }

            @Override
            public void onError(int errorCode) {
                dismissLoadingDialog();
                getHelper().showToast(R.string.timelapse_hint_generateFailed);
            }

        }, commandAttays);
    }

    private void setupPlayerListeners() {
        // Looping keeps short tracks playing for the whole preview.
        musicPlayer.setLooping(true);
        musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AntsLog.d(TAG, " onCompletion: ");
            }
        });
        musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AntsLog.d(TAG, " onError: " + what);
                return false;
            }
        });
        // MediaPlayer.create returns an already prepared player, so playback starts here directly.
        musicPlayer.start();
    }

    private void saveVideo(String cutPath) {
        // The DCIM folder is created if needed, and the copy is named by the current timestamp.
        String dirPath = FileUtils.getYiCameraDcimDir() + "/";
        File destFileDir = new File(dirPath);
        if (!destFileDir.exists()) {
            destFileDir.mkdirs();
        }
        String newPath = dirPath + DateTimeUtil.formatCompactTimestamp(System.currentTimeMillis()) + ".mp4";
        if (!FileUtils.copyFile(cutPath, newPath)) {
            dismissLoadingDialog();
            getHelper().showToast(R.string.timelapse_hint_generateFailed);
        } else {
            // The file is announced to the system media scanner and to AlbumManager so galleries
            // and the album list can find it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(newPath));
            intent.setData(uri);
            sendBroadcast(intent);
            AlbumManager.getInstance().scanMediaFile(getApplicationContext(), newPath);
            // UI work in this callback is posted with runOnUiThread, since the code makes no
            // assumption about the callback's thread.
            AlbumManager.getInstance().deliverPath(newPath, true, new AlbumManager.PathCallback() {
                @Override
                public void onPath(String path) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            getHelper().showToast(R.string.profile_album_save_video);
                            VideoInfo videoInfo = new VideoInfo();
                            // The clip and alert-playback screens are closed so that going back
                            // from the new video does not return to them.
                            ActivityStack.getInstance().finishActivity(VideoClipActivity.class);
                            ActivityStack.getInstance().finishActivity(TimelapsedAlertVideoPlayActivity.class);
                            videoInfo.filePath = newPath;
                            videoInfo.duration = (int) MediaUtil.getVideoDuration(videoInfo.filePath);
                            videoInfo.mimeType = MediaUtil.getMimeType(videoInfo.filePath);
                            VideoPlayActivity.start(VideoBackgroundMusicActivity.this, videoInfo);
                            //成功生成一个视频后，默认关闭当前界面
                            finish();
                        }
                    });

                }
            });
        }
        AntsLog.d(TAG, "newPath : " + newPath);
    }

    private void resetPlayer() {
        // reset stops the music but keeps the instance, so preparePlayer can release it later.
        if (musicPlayer != null) {
            musicPlayer.reset();
        }
    }

    private void preparePlayer(String audioPath, int audioResId) {
        // Any earlier player is released first, so at most one music player exists.
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        if (!TextUtils.isEmpty(audioPath)) {
            musicPlayer = MediaPlayer.create(this, Uri.parse(audioPath));
            if (musicPlayer != null) {
                setupPlayerListeners();
            }
        }
        // If both a path and a resource id were given, the resource player would replace the path
        // player; playMusic always passes only one of them.
        if (audioResId != -1) {
            musicPlayer = MediaPlayer.create(this, audioResId);
            setupPlayerListeners();
        }
    }

    @Override
    protected void pausePlayback() {
        // Stores the position for the base class; resumePlayback below restarts from the start
        // instead of using it.
        if (!videoView.isPlaying())
            return;
        videoView.pause();
        currentPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void resumePlayback() {
        playMusic(audioPath, audioResId);
    }

    private void playMusic(String audioPath, int audioResId) {
        restartMusic();
        // A bundled track is used first, then a picked file; with neither, the music player is
        // only reset.
        if (audioResId != -1) {
            preparePlayer(null, audioResId);
        } else {
            if (!TextUtils.isEmpty(audioPath)) {
                preparePlayer(audioPath, -1);
            } else {
                resetPlayer();
            }
        }
    }

    private void pickMusic() {
        AntsLog.d(TAG, " onClick");
        // 8000 is the request code matched in onActivityResult.
        startActivityForResult(new Intent(this, AudioSelectActivity.class), 8000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8000:
                    AudioInfo info = data.getParcelableExtra("extra");
                    // A result without a file path leaves the current choice unchanged; a valid
                    // one selects "mine", shows the file's name and starts the preview.
                    if (info != null && !TextUtils.isEmpty(info.filePath)) {
                        selectedAudio = info;
                        audioPath = info.filePath;
                        audioResId = -1;
                        mute = true;
                        mineRadio.setText(info.name);
                        playMusic(audioPath, audioResId);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        AntsLog.d(TAG, " onCheckedChanged");
        switch (checkedId) {
            case R.id.rbMusicNone:
                audioResId = -1;
                audioPath = null;
                mute = false;
                break;
            case R.id.rbMusicFlower:
                audioResId = R.raw.audio_lively;
                audioPath = null;
                mute = true;
                break;
            case R.id.rbMusicAfternoon:
                audioResId = R.raw.audio_innervation;
                audioPath = null;
                mute = true;
                break;
            case R.id.rbMusicGame:
                audioResId = R.raw.audio_leisurely;
                audioPath = null;
                mute = true;
                break;
            case R.id.rbMusicMine:
                audioResId = -1;
                audioPath = selectedAudio != null ? selectedAudio.filePath : null;
                mute = true;
                break;
        }
        // Choosing "mine" before any file was picked opens the picker instead of playing.
        if (checkedId == R.id.rbMusicMine && selectedAudio == null) {
            pickMusic();
        } else {
            playMusic(audioPath, audioResId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.timelapse_Preview));
        setContentView(R.layout.activity_video_background_music);
        findView(R.id.btnNext).setOnClickListener(this);
        mineRadio = findView(R.id.rbMusicMine);
        musicGroup = findView(R.id.rgMusicContainer);
        musicGroup.setOnCheckedChangeListener(this);
        // Touching "mine" while it is already checked reopens the picker and consumes the touch;
        // otherwise it checks the button and lets the touch go on.
        findView(R.id.rbMusicMine).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (musicGroup.getCheckedRadioButtonId() == v.getId()
                        && event.getAction() == MotionEvent.ACTION_DOWN) {
                    pickMusic();
                    return true;
                }
                mineRadio.setChecked(true);
                AntsLog.d(TAG, " onCheck");
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicPlayer != null) {
            musicPlayer.reset();
            musicPlayer.release();
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        return super.onError(iMediaPlayer, what, extra);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the music and cancels any FFmpeg job still running when the screen is left.
        resetPlayer();
        FFmpegExecutor.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // Video and music are stopped before generating so they do not keep playing during
                // the encode.
                pausePlayback();
                resetPlayer();
                generateVideo();
                break;
        }
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        super.onPrepared(iMediaPlayer);
        // Re-applies mute each time the video player is prepared, since the choice may have
        // changed.
        videoView.setMute(mute);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        super.onCompletion(iMediaPlayer);
        // Restarts video and music together when the video ends, keeping the preview in step.
        playMusic(audioPath, audioResId);
    }
}
