/*
 * Removes the deleted item from the list adapter and redraws it only when the delete reported
 * true; false, or a missing adapter, leaves the list as it was.
 */
package com.syvolin.babycam.voice

import io.reactivex.functions.Consumer

class DeleteVoiceConsumer(private val parent: DeleteClickListener): Consumer<Boolean> {
    override fun accept(t: Boolean) {
        if(t) {
            parent.option.adapter.outer.adapter?.removeData(parent.option.item)
            parent.option.adapter.outer.adapter?.notifyDataSetChanged()
        }
    }
}
