package com.dorvania.yicamera.soundfile

import com.syvolin.log.AntsLog
import io.reactivex.functions.Consumer

/**
 * Closes the dialog and notifies the listener whether or not the upload succeeded.
 */
class VoiceUploadCallback(private val fragment: VoiceRecordingFragment): Consumer<Boolean> {

    override fun accept(success: Boolean?) {
        if (success!!) {
            AntsLog.d(fragment.TAG, "upload succes")
        }
        fragment.dismissListener?.onDismiss()
        fragment.dismiss()
    }


}
