/*
 * Deletes the voice chosen in the option popup: the manager's delete result is handed to
 * DeleteVoiceConsumer on the main thread, and the popup closes at once without waiting.
 */
package com.syvolin.babycam.voice

import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers

class DeleteClickListener(val option: VoiceOptionClickListener): View.OnClickListener {

    override fun onClick(v: View?) {
        option.adapter.outer.babyVoiceManager.deleteBabyVoice(option.item!!).observeOn(AndroidSchedulers.mainThread()).subscribe(DeleteVoiceConsumer(parent = this))
        option.adapter.outer.optionPopup!!.dismiss()
    }
}
