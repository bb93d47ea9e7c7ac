/*
 * When the recording screen closes, it posts a DismissRefreshRunnable to the fragment's handler,
 * so the list reload runs later on that handler's thread.
 */
package com.syvolin.babycam.voice

class VoiceRecordingDismissCallback(val fragment: BabyVoiceListFragment): VoiceRecordingFragment.Callback {

    override fun onDismiss() {
        fragment.handler.post(DismissRefreshRunnable(this))
    }
}
