/*
 * Builds and shows the rename dialog for the voice chosen in the option popup, then closes the
 * popup. The name field starts with the current name and gets a RenameTextWatcher. The save button
 * gets RenameDialogSaveListener, and the dialog's show event gets RenameDialogShowListener. The
 * reminder and counter views sit in Ref.ObjectRef boxes, so the watcher and the show listener
 * update the same views.
 */
package com.syvolin.babycam.voice

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.syvolin.babycam.R
import com.syvolin.base.util.ScreenUtils
import kotlin.jvm.internal.Ref

class RenameClickListener(val option: VoiceOptionClickListener): View.OnClickListener {

    override fun onClick(v: View?) {
        val dialog: Dialog = Dialog(option.adapter.outer.activity!!)
        val view = LayoutInflater.from(option.adapter.outer.activity).inflate(R.layout.dialog_baby_voice_rename, null)
        dialog.setContentView(view)
        var reminder = Ref.ObjectRef<TextView>()
        reminder.element = view.findViewById(R.id.reminder)
        var number = Ref.ObjectRef<TextView>()
        number.element = view.findViewById(R.id.number)
        view.findViewById<TextView>(R.id.maxLength).text = "/" + option.adapter.maxlength
        var renameTextWatcher = RenameTextWatcher(parent = this, reminder = reminder, number = number)
        // The text is set before the watcher is added, so the starting name does not fire it;
        // RenameDialogShowListener fills the counter instead.
        view.findViewById<EditText>(R.id.rename).setText(option.item?.name.toString())
        view.findViewById<EditText>(R.id.rename).addTextChangedListener(renameTextWatcher)

        view.findViewById<TextView>(R.id.save).setOnClickListener(RenameDialogSaveListener(parent = this, dialogView = view, dialog = dialog))
        dialog.setOnShowListener(RenameDialogShowListener(parent = this, number = number))

        // 获取 Window 对象后设置 gravity 属性即可
        val window: Window? = dialog.getWindow()
        val windowParams: WindowManager.LayoutParams? = window?.attributes
        windowParams?.gravity = Gravity.BOTTOM
        windowParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        windowParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        // horizontalMargin is a fraction of the screen width, so 7dp is turned into pixels and
        // divided by widthPixels; for example, 21px on a 1080px-wide screen gives about 0.019.
        windowParams?.horizontalMargin = ScreenUtils.helper.dpToPxInt(7f, option.adapter.outer.activity!!) * 1.0f / option.adapter.outer.activity!!.resources.displayMetrics.widthPixels
        window?.attributes = windowParams
        dialog.show()
        // The popup closes after the dialog is shown, and the dialog's listeners still reach this
        // row's item and holder through option.
        option.adapter.outer.optionPopup!!.dismiss()
    }
}
