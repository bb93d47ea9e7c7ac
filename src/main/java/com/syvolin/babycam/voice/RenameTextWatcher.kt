/*
 * Updates the rename dialog's warning and counter after each edit, using the same GBK byte length
 * and 30-byte limit that the save button checks.
 */
package com.syvolin.babycam.voice

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import java.nio.charset.Charset
import kotlin.jvm.internal.Ref

class RenameTextWatcher(private val parent: RenameClickListener, private val reminder: Ref.ObjectRef<TextView>, private val number: Ref.ObjectRef<TextView>): TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
        val nl: Int? = editable?.toString()?.toByteArray(Charset.forName("gbk"))?.size

        //过长
        if (nl!! > 30){
            reminder.element.visibility = View.VISIBLE
            number.element.setTextColor(Color.parseColor("#ffff0000"))


        }
        else{
            reminder.element.visibility = View.INVISIBLE
            number.element.setTextColor(Color.parseColor("#ff9b9b9b"))
        }
        // For the China server the byte count is halved with integer division, so one Chinese
        // character plus one ASCII letter (3 bytes) shows 1.
        if(parent.option.adapter.useChinaServer) {
            number.element.text = (nl/2).toString()
        }
        else {
            number.element.text = (nl).toString()
        }
    }

    /**
     * Only the final text matters, so the other two callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
