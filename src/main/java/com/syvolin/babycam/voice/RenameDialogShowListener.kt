/*
 * Fills the counter when the rename dialog appears. The count is the name's GBK byte length,
 * halved when the adapter uses the China server, so four Chinese characters (8 bytes) show 4 there
 * and 8 elsewhere.
 */
package com.syvolin.babycam.voice

import android.content.DialogInterface
import android.widget.TextView
import java.nio.charset.Charset
import kotlin.jvm.internal.Ref

class RenameDialogShowListener(private val parent: RenameClickListener, private val number: Ref.ObjectRef<TextView>): DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface?) {
        if(parent.option.adapter.useChinaServer) {
            number.element.text = (parent.option.item?.name?.toByteArray(Charset.forName("gbk"))!!.size / 2).toString()
        }
        else {
            number.element.text = (parent.option.item?.name?.toByteArray(Charset.forName("gbk"))!!.size).toString()

        }
    }
}
