/*
 * Abstract base for video player screens: it inflates a shared layout, sizes the video area to
 * 16:9 under the title bar and ties playback to the screen's lifecycle. onStart gives the view the
 * file path from the intent's videoInfo, onPrepared starts playing and onStop stops playback and
 * releases the player. Subclasses supply pausePlayback and resumePlayback and place their own
 * layout through setContentView, which fills a ViewStub in the base layout.
 */
package com.dorvania.yicamera.activity.album;

import android.os.Bundle;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.fragment.TextLoadingDialogFragment;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.media.IjkVideoView;
import com.syvolin.base.ui.SimpleBarRootActivity;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public abstract class BaseVideoPlayerActivity extends SimpleBarRootActivity implements IMediaPlayer.OnCompletionListener,
       IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener {

    protected IjkVideoView videoView;
    protected VideoInfo videoInfo;
    protected RelativeLayout videoLayout;
    protected int currentPosition = 0;
    protected int savedPosition = 0;
    private TextLoadingDialogFragment loadingDialogFragment;

    private void initViews() {
        setTitleTextColor(getResources().getColor(R.color.white));
        setTitle(getString(R.string.video_clip_title));
        setNavigationIcon(R.drawable.ic_back_player);
        setBaseLineTitleBarColor(getResources().getColor(R.color.activity_title_bar_text_color));
    }

    private void initListeners() {
        videoView.setOnClickListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnSeekCompleteListener(this);
    }

    private void setupViewInPortraitLayout() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBackground(R.color.activity_title_bar_text_color);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.screenWidth * 9 / 16);
        layoutParams.topMargin = ScreenUtils.dpToPx(60.0F);
        videoLayout.setLayoutParams(layoutParams);
    }

    protected abstract void pausePlayback();

    protected abstract void resumePlayback();

    protected void dismissLoadingDialog() {
        // Skipped while the screen is not in the foreground, and when no dialog has been shown
        // yet.
        if (isForegroundRunning && loadingDialogFragment != null) {
            loadingDialogFragment.dismiss();
        }
    }

    protected void showLoadingDialog(String message) {
        if (!isForegroundRunning) {
            return;
        }
        // Each call creates a new dialog and keeps only the latest one for dismissLoadingDialog.
        loadingDialogFragment = TextLoadingDialogFragment.newInstance(message);
        loadingDialogFragment.show(getSupportFragmentManager());
    }

    protected void startPlayback() {
        // Requires videoInfo from the intent; playback begins later in onPrepared.
        videoView.setVideoPath(videoInfo.filePath);
        videoView.requestFocus();
    }

    protected void stopPlayback() {
        videoView.stopPlayback();
        // Runs on every onStop, so each onStart sets the path again from the start.
        videoView.release(true);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the base implementation directly, because this class's override would inflate into
        // the stub instead.
        super.setContentView(R.layout.activity_base_video_player);
        videoInfo = getIntent().getParcelableExtra("videoInfo");
        initViews();
        videoLayout = findView(R.id.videoRelative);
        videoView = findView(com.dorvania.yicamera.yilife.R.id.ijkVideoView);
        setupViewInPortraitLayout();
        initListeners();
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        videoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayback();
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
    }

    @Override
    public void setContentView(int layoutResID) {
        // A ViewStub can be inflated only once, so a subclass may set its layout only a single
        // time, after this onCreate has run.
        ViewStub viewStub = findView(R.id.viewStubRoot);
        viewStub.setLayoutResource(layoutResID);
        viewStub.inflate();
    }
}
