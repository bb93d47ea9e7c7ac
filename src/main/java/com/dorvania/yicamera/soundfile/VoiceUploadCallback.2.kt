package com.dorvania.yicamera.soundfile

import com.dorvania.yicamera.base.YiHttpManager
import com.syvolin.log.AntsLog
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

open class VoiceUploadCallback(
    private val callback: YiHttpManager.UploadCallback<String>?,
    private val voiceManager: VoiceManager,
    private val url: String
) :
    Callback {
    /**
     * Only transport failures reach here, as an IOException.
     */
    override fun onFailure(call: Call, e: IOException) {
        callback?.onFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        AntsLog.d(voiceManager.tag, "response : $response")
        // Any HTTP response, whatever its status, completes with the request URL, which
        // uploadVoice compares to decide success.
        callback?.onComplete(url)
    }
}
