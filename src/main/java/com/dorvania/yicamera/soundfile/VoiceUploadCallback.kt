package com.dorvania.yicamera.soundfile

import com.dorvania.yicamera.base.YiHttpManager
import com.syvolin.log.AntsLog
import io.reactivex.functions.Consumer
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * As a Consumer (built with the recording fragment): closes the dialog and notifies the listener
 * whether or not the upload succeeded. As an OkHttp Callback (built by VoiceManager): completes the
 * upload callback.
 */
open class VoiceUploadCallback : Consumer<Boolean>, Callback {
    private var fragment: VoiceRecordingFragment? = null
    private var callback: YiHttpManager.UploadCallback<String>? = null
    private var voiceManager: VoiceManager? = null
    private var url: String = ""

    constructor(fragment: VoiceRecordingFragment) {
        this.fragment = fragment
    }

    constructor(
        callback: YiHttpManager.UploadCallback<String>?,
        voiceManager: VoiceManager,
        url: String
    ) {
        this.callback = callback
        this.voiceManager = voiceManager
        this.url = url
    }

    override fun accept(success: Boolean?) {
        val fragment = fragment!!
        if (success!!) {
            AntsLog.d(fragment.TAG, "upload succes")
        }
        fragment.dismissListener?.onDismiss()
        fragment.dismiss()
    }

    /**
     * Only transport failures reach here, as an IOException.
     */
    override fun onFailure(call: Call, e: IOException) {
        callback?.onFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        AntsLog.d(voiceManager!!.tag, "response : $response")
        response.close()
        // A successful HTTP response completes with the request URL, which uploadVoice compares
        // to decide success; any other status fails the upload.
        if (response.isSuccessful) callback?.onComplete(url) else callback?.onFailure(IOException("Upload failed"))
    }
}
