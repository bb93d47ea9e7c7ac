package com.syvolin.yiplayer.record

import com.dorvania.yicamera.mp4recorder.MP4Recorder
import com.dorvania.yicamera.util.FileUtils
import com.syvolin.base.BaseApplication

/**
 * The player screen's local recording of the live stream: the app's MP4Recorder writes the frames,
 * this starts and ends a file and keeps or drops it.
 */
class VideoRecorder private constructor() {

    fun isRecording(): Boolean = MP4Recorder.getInstance().isEncoding

    /** Starts a new mp4 file in the media folder. */
    fun startRecord(live: Boolean) {
        MP4Recorder.getInstance().startRecord(FileUtils.createMediaFilePath(".mp4"), live)
    }

    fun stopRecord() {
        MP4Recorder.getInstance().stopVideo()
    }

    fun getRecordFilePath(): String? = MP4Recorder.getInstance().filename

    /** Makes the finished file visible in the gallery. */
    fun saveToAlbum() {
        FileUtils.saveToGallery(BaseApplication.getInstance(), getRecordFilePath(), false)
    }

    /** Deletes the file of a recording that is not kept. */
    fun discardRecord() {
        MP4Recorder.getInstance().deleteTrashFile(getRecordFilePath())
    }

    companion object {
        private val instance = VideoRecorder()

        @JvmStatic
        fun getInstance(): VideoRecorder = instance
    }
}
