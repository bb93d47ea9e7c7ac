/*
 * Checks and saves the new name typed in the rename dialog. The name is measured in GBK bytes and
 * must be 1 to 30 bytes long; otherwise a toast appears and the dialog stays open. A valid name
 * goes into the item and the row title at once and is then sent to the manager.
 */
package com.syvolin.babycam.voice

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.syvolin.babycam.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.nio.charset.Charset

class RenameDialogSaveListener(private val parent: RenameClickListener, private val dialogView: View, private val dialog: Dialog): View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialogView.findViewById<EditText>(R.id.rename)
        val text = editText.text.toString()
        val gb = Charset.forName("gbk")
        val bytes = text.toByteArray(gb)
        // Example: ten Chinese characters take 20 GBK bytes and pass, sixteen take 32 and fail,
        // and so do 31 ASCII letters.
        if(bytes.size > 30 ||bytes.size == 0) {
            Toast.makeText(parent.option.adapter.context!!, parent.option.adapter.outer.getString(R.string.baby_voice_manage_rename_over_remind), Toast.LENGTH_LONG).show()
            return
        }
        val oldName = parent.option.item!!.name
        // The name changes before the update returns, so the row shows it at once; oldName is kept
        // so it can be put back.
        parent.option.item!!.name = text
        // onErrorReturnItem turns an error into false, so a failed call and a false answer both
        // restore oldName and redraw the list.
        parent.option.adapter.outer.babyVoiceManager.updateBabyVoiceName(parent.option.item!!.id, parent.option.item!!.name)
            .onErrorReturnItem(false).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Boolean> { saved ->
                // The server kept the old name, so the list shows it again.
                if (!saved) {
                    parent.option.item!!.name = oldName
                    parent.option.adapter.notifyDataSetChanged()
                }
            })
        // The title is set directly because the adapter is only notified when the update is
        // refused.
        parent.option.holder!!.voiceTitle.text = parent.option.item!!.name.toString()
        dialog.dismiss()

    }
}
