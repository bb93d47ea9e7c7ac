/*
 * Plays a bundled welcome video full screen. When the video ends, fails or the skip control is
 * tapped, it stores a guide version and opens the main screen. Each onResume reloads the asset and
 * seeks back to savedPosition. The first onPrepared starts playback and arms a one-shot
 * three-second timer that begins a 100 ms polling runnable. The runnable shows skip and fills the
 * progress bar; onPause and onStop remove the runnable's pending posts.
 */
package com.dorvania.yicamera.activity.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.MainActivity
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.util.PreferenceManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_welcome_video.*
import tv.danmaku.ijk.media.player.IMediaPlayer

/***
@desc 欢迎页视频页面
 */
class WelcomeVideoActivity : BaseActivity(), IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {
    /**
     * Used only as the progress divisor. For example, at position 11500 the bar reads ((11500 -
     * 3000) * 100) / 17000 = 50.
     */
    private val videoDuration = 17000
    /**
     * Written by the polling runnable and on pause; playOrPause seeks here so a resume continues
     * where playback left off.
     */
    private var savedPosition:Int = 0
    /**
     * True only from onCreate until the first onPrepared, so start() and the layout refresh there
     * run once.
     */
    private var shouldStartOnPrepared:Boolean = false
    /**
     * Once set, later resumes restart polling directly instead of waiting for another timer.
     */
    private var timerStarted:Boolean = false
    private lateinit var progressRunnable: Runnable

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_welcome_video)

        flSkip.setOnClickListener{ navigateToMain() }
        shouldStartOnPrepared = true
        ijkVideoView.setOnPreparedListener(this)
        ijkVideoView.setOnCompletionListener(this)
        ijkVideoView.setOnErrorListener(this)
        // Returning true consumes every touch, so taps on the video do nothing.
        ijkVideoView.setOnTouchListener{_, _->true }
        progressRunnable = Runnable {
            savedPosition = ijkVideoView.currentPosition
            if (savedPosition > 3000) {
                flSkip.visibility = View.VISIBLE
                progressBar.progress = ((savedPosition - 3000) * 100) / videoDuration
            } else {
                flSkip.visibility = View.GONE
            }
            // Reposts itself, so polling continues until removeCallbacks stops it.
            handler.postDelayed(progressRunnable, 100)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ijkVideoView.release(true)
    }

    override fun onCompletion(player: IMediaPlayer?) {
        navigateToMain()
    }

    override fun onError(player: IMediaPlayer?, what: Int, extra: Int): Boolean {
        navigateToMain()
        // Returning true reports the error as handled.
        return true
    }

    override fun onPause() {
        super.onPause()
        if (ijkVideoView.isPlaying) {
            ijkVideoView.pause()
            // Keeps savedPosition from moving backward.
            if (ijkVideoView.currentPosition >= savedPosition) {
                savedPosition = ijkVideoView.currentPosition
            }
        }
        handler.removeCallbacks(progressRunnable)
    }

    override fun onPrepared(player: IMediaPlayer?) {
        if(shouldStartOnPrepared){
            ijkVideoView.start()
            // Emits one item on the main thread to refresh the layout after starting; AutoDispose
            // ends the subscription with the lifecycle.
            Observable.just("")
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(Consumer<String> {
                        ijkVideoView.refreshVideoLayout()
                    })
            shouldStartOnPrepared = false
        }

        if (!timerStarted) {
            timerStarted = true
            Observable.timer(3, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(Consumer<Long> {
                        progressBar.progress = 0
                        // Removing before posting prevents two copies of the runnable from
                        // running.
                        if (ijkVideoView.isPlaying) {
                            handler.removeCallbacks(progressRunnable)
                            handler.post(progressRunnable)
                        }
                    })
        }
    }

    override fun onResume() {
        super.onResume()
        initAndStart()
    }

    override fun onStop() {
        super.onStop()
        ijkVideoView.stopPlayback()
        // A null token clears every pending post on this handler, including the progress loop.
        handler.removeCallbacksAndMessages(null)
    }


    private fun navigateToMain(){
        PreferenceManager.getInstance().putInt("GUIDE_VERSION", 6)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun initAndStart(){
        // Dropping the previous player makes each resume open the asset afresh.
        ijkVideoView.release(true)
        ijkVideoView.setPlayerType(1)
        val fd = assets.openFd("welcome.mp4")
        ijkVideoView.setVideoDataSource(fd)
        ijkVideoView.requestFocus()
        // Right after release the view is normally not playing, so this seeks to savedPosition and
        // starts.
        playOrPause()

        if(timerStarted){
            handler.post(progressRunnable)
        }

    }


    private fun playOrPause(){
        if (ijkVideoView.isPlaying) {
            ijkVideoView.pause()
            if (ijkVideoView.currentPosition >= savedPosition) {
                savedPosition = ijkVideoView.currentPosition
            }
        } else {
            ijkVideoView.seekTo(savedPosition)
            ijkVideoView.start()
        }
    }



}
