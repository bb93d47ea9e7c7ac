/*
 * Plays an introductory cloud video and then offers a purchase step. onCreate wires the listeners
 * and sets the video path. The prepared callback hides the overlay and starts playback, and the
 * completion callback shows the overlay with its replay image. Tapping that image restarts the
 * video from zero, while the next button opens the default purchase flow and closes the screen;
 * onDestroy releases the player.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.view.media.IjkVideoView;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.cloud.newCloud.download.CloudManager;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PremiumCloudActivity extends SimpleBarRootActivity {
    private IjkVideoView videoView;
    private RelativeLayout introLayout;
    private ImageView introImage;
    private boolean waitingForPrepare;
    private Button nextButton;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_cloud_intro:
                // replay the intro video from the start
                introLayout.setVisibility(View.GONE);
                videoView.seekTo(0);
                videoView.start();
                break;

            case com.dorvania.yicamera.yilife.R.id.next:
                // Finishing right after opening the purchase flow removes this screen from the
                // back stack, so it is not returned to afterwards.
                CloudManager.getInstance().openDefaultPurchase();
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium_cloud);
        hideTitleBar(true);
        waitingForPrepare = true;

        videoView = findViewById(R.id.antsVideoView);

        introLayout = findView(R.id.cloud_intro);
        introImage = findView(R.id.image_cloud_intro);
        introImage.setOnClickListener(this);
        // The replay image stays hidden until the first playback completes; only the completion
        // listener makes it visible again.
        introImage.setVisibility(View.GONE);

        nextButton = findView(com.dorvania.yicamera.yilife.R.id.next);

        nextButton.setOnClickListener(this);
        videoView.setOnCompletionListener(new CompletionListener());
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setVideoPath(ServerUrls.getCloudVideoUrl());
        videoView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The video view holds the player from setVideoPath in onCreate until this point, so it is
        // released when the screen is destroyed.
        videoView.releasePlayer();
    }

    private final class PreparedListener implements IMediaPlayer.OnPreparedListener {
        public void onPrepared(IMediaPlayer player) {
            if (waitingForPrepare) {
                waitingForPrepare = false;
            }
            introLayout.setVisibility(View.GONE);
            videoView.start();
        }
    }

    private final class CompletionListener implements IMediaPlayer.OnCompletionListener {
        public void onCompletion(IMediaPlayer player) {
            // show the replay overlay once playback has finished
            introLayout.setVisibility(View.VISIBLE);
            introImage.setVisibility(View.VISIBLE);
        }
    }
}
