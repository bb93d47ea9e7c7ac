/*
 * Puts a P2P engine and an HLS engine behind one control interface and forwards each standard
 * playback call to whichever engine is selected. The selection starts at P2P and changes only in
 * switchPlayerType, which pauses any active engine, swaps the target and re-routes both listeners
 * so that only the selected engine holds them. Many extra methods ignore the selection and always
 * reach one fixed engine, for firmware, pincode, channel, recording path and event data. Calls
 * that exist only on the extended control interface are forwarded only when the selected engine
 * implements it, and otherwise do nothing or return null.
 */
package com.syvolin.yiplayer;

import android.view.View;

import com.syvolin.base.bean.DeviceUpdateInfo;
import com.syvolin.base.bean.SeekBarEvent;
import com.syvolin.base.log.AppLogger;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.cloud.newCloud.bean.CloudImageInfo;
import com.syvolin.cloud.newCloud.bean.CloudVideoDay;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class CombinedPlayer implements PlayerControl2, PlayerControl {
    private PlayerListener playerListener;
    private PlayerControlListener controlListener;
    /**
     * Both engines are built together with the combiner and kept for its whole life; only
     * currentPlayer decides which one gets the generic calls.
     */
    private P2PPlayer p2pPlayer = new P2PPlayer();

    private HlsPlayer hlsPlayer = new HlsPlayer();

    /**
     * Reassigned only in switchPlayerType; the listener-routing helpers compare against it by
     * identity.
     */
    private PlayerControl currentPlayer = p2pPlayer;


    public CombinedPlayer() {
    }

    /**
     * Hands the stored control listener to the selected engine and clears it on the other, so
     * playback events come from one engine only. It must run again whenever either the listener or
     * the selection changes.
     */
    private void updateControlListener() {
        if (currentPlayer == p2pPlayer) {
            hlsPlayer.setControlListener(null);
            p2pPlayer.setPlaybackCallback(controlListener);
            AppLogger.errorWithTag("CombinedPlayer", "set p2p control listener " + controlListener);
        } else {
            p2pPlayer.setPlaybackCallback(null);
            hlsPlayer.setControlListener(controlListener);
            AppLogger.errorWithTag("CombinedPlayer", "set hls control listener " + controlListener);
        }
    }

    /**
     * Same routing as for the control listener, but for the player listener, using each engine's
     * own setter name.
     */
    private void updatePlayerListener() {
        if (currentPlayer == p2pPlayer) {
            hlsPlayer.setPlayerCallback(null);
            p2pPlayer.setViewCallback(playerListener);
            AppLogger.errorWithTag("CombinedPlayer", "set p2p player listener " + playerListener);
        } else {
            p2pPlayer.setViewCallback(null);
            hlsPlayer.setPlayerCallback(playerListener);
            AppLogger.errorWithTag("CombinedPlayer", "set hls player listener " + playerListener);
        }
    }

    /**
     * Returns the P2P engine's currentDateIndex field whichever engine is selected.
     */
    public int getBufferLength() {
        return p2pPlayer.currentDateIndex;
    }

    public List<SeekBarEvent> getDevices() {
        if (p2pPlayer != null) {
            return p2pPlayer.getEventSegments();
        }
        return null;
    }

    /**
     * Passes the request and its callback straight to the P2P engine.
     */
    public void updateDevice(DeviceUpdateInfo info, Callback2<DeviceUpdateInfo> callback) {
        if (p2pPlayer != null)
            p2pPlayer.checkFirmwareUpdate(info, callback);
    }

    public void fetchPincode(Callback2<String> callback) {
        if (p2pPlayer != null)
            p2pPlayer.requestFirmwareVersion();
    }


    public List<CloudVideoDay> getCloudVideoDays() {
        if (p2pPlayer != null)
            return p2pPlayer.getDays();

        return new ArrayList<>();
    }

    public P2PPlayer getP2PPlayer () {
        return this.p2pPlayer;
    }

    public PlayerListener getPlayerListener () {
        return this.playerListener;
    }
    public boolean isReady() {
        if (p2pPlayer != null)
            return p2pPlayer.hasSdCard();
        return false;
    }

    /**
     * This method and the next two read P2P engine state even while HLS is selected.
     */
    public boolean isLoaded() {
        return p2pPlayer.listening;
    }

    public boolean isBuffering() {
        return p2pPlayer.isTalking();

    }

    public boolean isEnded() {
        return p2pPlayer.isSpeaking();
    }

    /**
     * Releases both engines through their own release methods, unlike release(), which reaches
     * only the selected one, and then drops both stored listeners.
     */
    public void destroy() {

        AppLogger.errorWithTag("CombinedPlayer", "ondestory");
        if (hlsPlayer != null)
            hlsPlayer.release3();

        if (p2pPlayer != null)
            p2pPlayer.release4();

        playerListener = null;
        controlListener = null;
    }


    /**
     * Always goes to the HLS engine, even while P2P is selected.
     */
    public void setChannel(int channel) {
        hlsPlayer.restartWithSpeed(channel);
    }

    /**
     * Pauses both engines, not just the selected one.
     */
    public void pause2()  {
        if (p2pPlayer != null)
            p2pPlayer.pausePlayback();
        if (hlsPlayer != null)
            hlsPlayer.pausePlayback();
    }

    /**
     * Stores the listener first, because updateControlListener reads the field to decide what each
     * engine receives.
     */
    public void setControlListener(PlayerControlListener controlListener) {
        this.controlListener = controlListener;
        updateControlListener();
    }

    public void setPlayerListener(PlayerListener playerListener) {
        AppLogger.errorWithTag("CombinedPlayer", "register player listener");
        this.playerListener = playerListener;
        updatePlayerListener();
    }

    public void setCurrentTime(long time) {
        if (p2pPlayer != null)
            p2pPlayer.setCurrentTime(time);
    }

    /**
     * Forwarded to both engines, so whichever is selected later already has the setting.
     */
    public void setNeedPincode(boolean needPincode) {
        AntsLog.d("CombinedPlayer", "setNeedPincode ------------- 1");
        if (hlsPlayer != null) {
            AntsLog.d("CombinedPlayer", "setNeedPincode ------------- 2");
            hlsPlayer.setNeedPinCode(needPincode);
        }

        if (p2pPlayer != null) {
            AntsLog.d("CombinedPlayer", "setNeedPincode ------------- 3");
            p2pPlayer.setNeedPincode(needPincode);
        }
    }

    public void resume()  {
        p2pPlayer.startListening();
    }

    public void stopStream() {
        p2pPlayer.stopListening();
    }

    /**
     * Sends info code 32 with the progress value to the player listener; nothing is sent while no
     * listener is set.
     */
    public void notifyProgress(long progress) {
        if (playerListener != null) {
            playerListener.onInfoChanged(32, progress);
        }
    }

    public void setChannelMute(int channel, boolean mute)  {
        hlsPlayer.changeSpeed(channel, mute);
    }


    public void setPincode(String pincode) {
        if (p2pPlayer != null)
            p2pPlayer.updatePasswordOnly(pincode);
    }

    public void setStreamUrl(String streamUrl) {
        if (p2pPlayer != null)
            p2pPlayer.updatePassword(streamUrl);
    }

    @Override
    public void setPosition(long position) {
        // Generic calls go straight to the selected engine with no null or state check.
        currentPlayer.setPosition(position);
    }

    @Override
    public void play() {
        // The runtime check is needed because currentPlayer is typed as the base interface; when
        // the selected engine lacks the extended interface, the call is dropped.
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).play();;
        }
    }

    @Override
    public void pause() {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).pause();;
        }
    }

    @Override
    public void setMuted(boolean muted) {
        currentPlayer.setMuted(muted);
    }

    @Override
    public void release() {
        currentPlayer.release();
    }



    @Override
    public void setRenderView(View renderView) {
        currentPlayer.setRenderView(renderView);
    }

    @Override
    public void stop2() {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).stop2();;
        }
    }

    @Override
    public void setVolume(int volume) {
        currentPlayer.setVolume(volume);
    }

    @Override
    public int getStatus() {
        return currentPlayer.getStatus();
    }

    @Override
    public AntsCamera getCamera() {
        // Yields null when the selected engine has no extended interface.
        if (currentPlayer instanceof PlayerControl2) {
            return ((PlayerControl2) currentPlayer).getCamera();
        }
        return null;
    }

    @Override
    public void release2() {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).release2();;
        }
    }

    @Override
    public void mute() {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).mute();;
        }
    }

    @Override
    public void unmute() {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).unmute();;
        }
    }

    @Override
    public void init(Object... args) {

        AppLogger.errorWithTag("CombinedPlayer", "enter init");

        // Only the selected engine is initialized, and only once. After a switch, the other engine
        // needs its own init call while it is selected.
        if (!currentPlayer.isInitialized()) {
            AppLogger.errorWithTag("CombinedPlayer", "real init");
            currentPlayer.init(args);
        }
    }

    @Override
    public void setTimeOffset(long timeOffset) {
        currentPlayer.setTimeOffset(timeOffset);
    }

    @Override
    public void seekTo2(long timestamp, long offset) {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).seekTo2(timestamp, offset);
        }
    }

    @Override
    public void setVolume2(int volume) {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).setVolume2(volume);
        }
    }

    @Override
    public boolean isInitialized() {
        return currentPlayer.isInitialized();
    }

    @Override
    public void setRecording(boolean recording) {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).setRecording(recording);
        }
    }

    @Override
    public void seekTo(long mseconds) {
        // Seeks first and then sends info code 33 with a null payload to the player listener, if
        // one is set.
        currentPlayer.seekTo(mseconds);
        if (playerListener != null) {
            playerListener.onInfoChanged(33, null);
        }
    }

    @Override
    public void start() {
        currentPlayer.start();
    }

    @Override
    public void stop() {
        currentPlayer.stop();
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        if (currentPlayer instanceof PlayerControl2) {
            ((PlayerControl2) currentPlayer).setFullScreen(fullScreen);
        }
    }

    @Override
    public void update() {
        // Refreshes only engines that implement PlayerUpdatable; others ignore the call.
        if (currentPlayer instanceof PlayerUpdatable) {
            ((PlayerUpdatable) currentPlayer).update();
        }
    }

    @Override
    public void reset() {
        currentPlayer.reset();
    }

    public void setRecordPath(String recordPath) {
        if (hlsPlayer != null)
            hlsPlayer.loadDevice(recordPath);
    }


    /**
     * Playback and cloud-data events. The P2P engine receives this listener through
     * setPlaybackCallback and HLS through setControlListener, one engine at a time.
     */
    public interface PlayerControlListener {
        void onVideoDaysLoaded(ArrayList<CloudVideoDay> videoDays);
        void onDevicesLoaded(ArrayList<SeekBarEvent> devices);
        void onImagesLoaded(List<CloudImageInfo> imageInfos);
        void onCloudVideoSelected(ArrayList<CloudVideoDay> videoDays, String baseUrl, int eventType);
        void onCloudPlaybackReady(ArrayList<CloudVideoDay> videoDays, int currentDayNum, ArrayList<SeekBarEvent> eventSegments);
        void onTimeUpdate(long time);
        void onFinished();
        void onProgress2(int progress);
        void onPincodeRequired(boolean required);
        void onRecordingChanged(boolean isRecording);
        void onPlayStarted();
        void onPlayStopped();
        void onLoadFailed();
    }


    /**
     * The flag reaches the P2P engine as its live setting.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (p2pPlayer != null)
            p2pPlayer.setLive(autoPlay);
    }


    public void switchPlayerType(boolean isP2p) {
        AppLogger.errorWithTag("CombinedPlayer", "change player type isp2p " + isP2p);
        // An engine whose state is not 0 is paused before the swap, so the one being left does not
        // keep playing; state 0 skips the pause.
        if (hlsPlayer.getPlayerState() != 0)
            hlsPlayer.pausePlayback();
        if (p2pPlayer.getPlayState() != 0)
            p2pPlayer.pausePlayback();
        if (isP2p) {
            this.currentPlayer = p2pPlayer;
            AppLogger.errorWithTag("CombinedPlayer", "current player is p2p");
        } else {
            this.currentPlayer = hlsPlayer;
            AppLogger.errorWithTag("CombinedPlayer", "current player is hls");
        }

        // Re-routing must come after the swap, because both helpers choose their target by
        // comparing against currentPlayer.
        updatePlayerListener();
        updateControlListener();
    }


    /**
     * The channel is passed to the HLS engine's selectDay.
     */
    public void setDeviceChannel(int channel) {
        if (hlsPlayer != null)
            hlsPlayer.selectDay(channel);

    }

}
