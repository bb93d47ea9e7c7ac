/*
 * Shows a modal dialog after a successful activation. It is centred at 80% of screen width and
 * cannot be closed by touching outside. Its tip text depends on the user type. The bind button
 * closes the dialog, finishes the host activity and opens the cloud help page.
 */
package com.dorvania.yicamera.activity.user

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.UserManager
import com.syvolin.cloud.newCloud.download.CloudManager

class TransferDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.YiDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_transfer, container)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // This runs in onStart because the dialog and its window exist by then. The width is 0.8
        // times widthPixels, for example 1080 gives 864.
        dialog!!.setCanceledOnTouchOutside(false)
        val window = dialog.window
        window!!.setGravity(Gravity.CENTER)
        val params = window.attributes
        params.width = (activity!!.resources.displayMetrics.widthPixels * 0.8f).toInt()
        window.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view: View) {
        // The id comes from com.syvolin.babycam.R. If the lookup finds nothing, the inflated tip
        // text is left unchanged.
        val tvTip = view.findViewById<TextView>(com.syvolin.babycam.R.id.tvTip)
        if (null != tvTip) {
            val user = UserManager.getInstance().userInfo
            // userType "20" gets success_4, and other types get success_2 and success_3 joined by
            // a space.
            if (user.userType == "20") {
                tvTip?.text = getString(R.string.yilife_discover_transfercode_success_4)
            } else {
                tvTip?.text = getString(R.string.yilife_discover_transfercode_success_2) + " " + getString(R.string.yilife_discover_transfercode_success_3)
            }
        }
        val tvBind = view?.findViewById<View>(R.id.tvBind)
        if (null != tvBind) {
            tvBind?.setOnClickListener {
                // Order: the dialog is dismissed, the host activity finished, then the help page
                // opened.
                dismiss()
                activity?.finish()
                CloudManager.getInstance().openHelpPage()
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
