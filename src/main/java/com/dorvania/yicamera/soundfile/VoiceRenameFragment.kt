/*
 * Shows a dialog for renaming one Voice passed in the arguments under the key "Voice". onCreate
 * fetches that Voice and a VoiceManager for the current user account. onCreateDialog inflates the
 * layout, fills the name field and its length counter, and opens the keyboard after a delay, and
 * onStart then sizes and centers the window. Tapping save sends the new name through VoiceManager
 * and, on success, notifies the DismissListener and closes; tapping close only hides the keyboard
 * and closes.
 */
package com.dorvania.yicamera.soundfile

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.UserManager
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.util.ScreenUtils
import io.reactivex.functions.Consumer

class VoiceRenameFragment : DialogFragment(), View.OnClickListener {

    private var voice: Voice? = null
    private lateinit var recordName: EditText
    private lateinit var saveRecord: TextView
    private lateinit var number: TextView
    private lateinit var reminder: TextView
    private lateinit var close: ImageView
    private var dismissListener: DismissListener? = null

    lateinit var voiceManager: VoiceManager
    lateinit var userManager: UserManager



    /**
     * Subscriptions bound to this scope end at ON_PAUSE. A rename still in flight when the
     * fragment pauses is disposed, and neither of its callbacks runs.
     */
    protected val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(
                this, Lifecycle.Event.ON_PAUSE)
    }

    /**
     * Both keyboard helpers do nothing when the fragment has no activity.
     */
    protected fun hideKeyboard(v: View) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    protected fun showKeyboard(view: View) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it) {
                saveRecord -> {
                    var name = recordName.text.toString()
                    // An empty name is ignored with no feedback. A name made only of spaces is not
                    // empty and is sent.
                    if (TextUtils.isEmpty(name)) return
                    // The local Voice is renamed before the request, and oldName lets the error
                    // callback restore it. A voice argument must be present, or these !! calls
                    // throw.
                    val oldName = voice!!.name
                    this.voice?.name = recordName.text.toString()
                    voiceManager.updateVoiceName(voice!!.id, voice!!.name)
                        .`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(Consumer {
                            hideKeyboard(recordName)
                            if(dismissListener != null) {
                                dismissListener!!.onDismiss()
                            }
                            this.dismiss()
                        }, Consumer<Throwable> {
                            this.voice?.name = oldName
                        })
                }
                close -> {
                    hideKeyboard(recordName)
                    this.dismiss()
                }
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userManager = UserManager.getInstance()
        voiceManager = VoiceManager.getOrCreate(userManager.userInfo.userAccount)
        if (arguments != null) {
            // If arguments are given, they must hold a Voice under "Voice"; a missing entry makes
            // this cast throw.
            voice = arguments?.getSerializable("Voice") as Voice
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_voice_rename, null)
        builder.setView(view)
        recordName = view.findViewById(R.id.recordName)
        saveRecord = view.findViewById(R.id.saveRecord)
        number = view.findViewById(R.id.number)
        reminder = view.findViewById(R.id.reminder)
        close = view.findViewById(R.id.close)
        close.setOnClickListener(this)
        saveRecord.setOnClickListener(this)
        recordName.setText(voice?.name)
        // The counter starts at the current name's length, e.g. 7 for "Bedtime".
        number.setText(voice?.name?.length.toString())
        recordName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                var text = s?.toString()!!
                // Each edit resets the counter to grey, hides the reminder and shows the new
                // length.
                number.setTextColor(Color.parseColor("#ff9b9b9b"))
                reminder.visibility = View.INVISIBLE
                number.text = text.length.toString()
            }
        })
        recordName.requestFocus()
        recordName.isFocusable = true
        (activity as BaseActivity).getHandler().postDelayed({
            showKeyboard(recordName)
        }, 500)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // The dialog window exists only after onCreateDialog, so its size is set here. The width
        // is the screen's short side minus 20 dp on each side, and the height is a fixed 250 dp.
        val params = dialog?.window?.attributes
        params?.gravity = Gravity.CENTER

        params?.width = ScreenUtils.helper.getScreenShortSide(context!!) - ScreenUtils.helper.dpToPxInt(20f, context!!) * 2
        params?.height = ScreenUtils.helper.dpToPxInt(250f, context!!)
        params?.horizontalMargin = 0f
        dialog?.window?.attributes = params
        dialog?.window?.setBackgroundDrawableResource(R.drawable.bg_corner8_ffffffff)
        // Touches outside the dialog do not close it.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun getDismissListener(): DismissListener? {
        return this.dismissListener
    }

    fun setDismissListener(listener : DismissListener?) {
        this.dismissListener = listener
    }

    /**
     * onDismiss is called only after a rename succeeds, not when the close button is used.
     */
    public interface DismissListener {
        fun onDismiss()
    }

}
