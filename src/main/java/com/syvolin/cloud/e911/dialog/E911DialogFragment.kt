/*
 * A modal dialog that asks the user to confirm an emergency alert for the device whose uid is in
 * its arguments. If the arguments carry "GOOGLE_ADDRESS", that address is used and the list is
 * hidden. Otherwise the addresses from E911Manager are listed and one row is picked, with the
 * first row picked by default. Send passes the chosen address id to E911Repository and reports the
 * outcome through AlertCallback. Cancel only tells the button listener. Arguments must be set
 * before the view is created, because onViewCreated and sendE911Alert read them with !!, and the
 * repository is injected in onCreate.
 */
package com.syvolin.cloud.e911.dialog

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.adapter.BaseAdapter2.CommonViewHolder
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.view.MaxHeightRecyclerView
import com.syvolin.cloud.R
import com.syvolin.cloud.e911.E911Initializer
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.api.E911Repository
import com.syvolin.cloud.e911.bean.AddressInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject

class E911DialogFragment: DialogFragment(), View.OnClickListener, BaseAdapter2.OnItemClickListener{

    private var listener: OnDialogButtonClickListener? = null

    /**
     * Index into addresses of the picked row. It starts at 0, so the first address is chosen
     * unless the user taps another.
     */
    private var selectedIndex =0

    private var callback: E911Manager.AlertCallback ? = null

    private var selectedAddress: AddressInfo ? = null

    @Inject lateinit var e911Service : E911Repository

    /**
     * Shared by the inner adapter and sendE911Alert, so the rows shown and the address sent come
     * from the same list.
     */
    private val addresses = mutableListOf<AddressInfo>()
    private val adapter = AddressListAdapter(R.layout.cl_item_address)

    fun withArguments(bundle: Bundle): E911DialogFragment {
        arguments = bundle
        return this
    }

    fun withCallback(callback: E911Manager.AlertCallback ?): E911DialogFragment {
        this.callback = callback
        return this
    }

    private fun sendE911Alert() {
        (activity as BaseActivity).showLoading()
        // "GOOGLE_ADDRESS" takes priority. Otherwise the picked row is used; with no row at
        // selectedIndex the caller is told of the failure and no request is made.
        if (arguments!!.containsKey("GOOGLE_ADDRESS")){
            selectedAddress = arguments!!.getSerializable("GOOGLE_ADDRESS") as AddressInfo?
        }else{
            // getOrNull returns null for an empty list or an index past the end, and that case
            // ends in onFailure.
            selectedAddress = addresses.getOrNull(selectedIndex)
            if (selectedAddress == null) {
                callback?.onFailure()
                return
            }
        }
        AppLogger.debug("start send e911 alert "+e911Service)
        val uid = arguments!!.getString("uid")
        // With no "uid" argument, no request is sent and the callback is not called.
        uid?.let {
            e911Service.sendE911Alert(it, selectedAddress!!.addressId)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                .subscribe(object : BaseObserver<String>() {
                public override fun onNext(t: String) {
                    AppLogger.debug("send e911 alert result $t")
                    callback?.onSuccess()
                }

                public override fun onError(e: Throwable) {
                    super.onError(e)
                    AppLogger.error("send e911 alert error $e")
                    callback?.onFailure()
                }
            })
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvCancel -> {
                listener?.onDialogLeftBtnClick(null)
                dismiss()
            }
            R.id.tvSend -> {
                listener?.onDialogRightBtnClick(null)
                // The request starts before dismiss. Its result still reaches callback after the
                // dialog closes, because the subscription follows the activity.
                sendE911Alert()
                dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        E911Initializer.e911Component.injectHelper(this)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return inflater.inflate(R.layout.cl_fragment_e911_dialog, container)
    }

    override fun onItemClick(view: View?, position: Int) {
        // Only the index changes, and the full refresh redraws every row's selected or unselected
        // icon.
        selectedIndex = position
        adapter.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // Made non-cancelable, so back and outside taps do not close it and only the two buttons
        // do.
        dialog?.setCancelable(false)

        // The width is 80% of the screen, so a 1080 px screen gives 864 px, and the height wraps
        // the content.
        dialog?.window?.setLayout((dm.widthPixels * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSend).setOnClickListener(this)
        if (arguments!!.containsKey("GOOGLE_ADDRESS")){
            (requireView().findViewById<MaxHeightRecyclerView>(R.id.recyclerView)).visibility = View.GONE
        }else{
            (requireView().findViewById<MaxHeightRecyclerView>(R.id.recyclerView)).layoutManager = LinearLayoutManager(context)
            (requireView().findViewById<MaxHeightRecyclerView>(R.id.recyclerView)).adapter = adapter
            adapter.setItemClickListener(this)
            addresses.clear()
            // Copies E911Manager's list at view creation, so later changes there are not shown
            // until the view is built again.
            addresses.addAll(E911Manager.instance.allAddressInfo)
            adapter.notifyDataSetChanged()
        }
    }

    fun show(manager: FragmentManager) {
        show(manager, "E911Dialog")
    }
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // Runs the show transaction at once, so the fragment is attached when show returns.
        fragmentManager?.executePendingTransactions()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * An inner class, so it reads the dialog's addresses and selectedIndex directly.
     */
    inner class AddressListAdapter(layoutId: Int): BaseAdapter2(layoutId) {
        override fun getItemCount(): Int {
            return addresses.size
        }

        override fun onBindViewData(holder: CommonViewHolder?, position: Int) {
            val address = addresses[position]
            val line1 = address.line1
            val line2 = address.line2
            val state = address.state
            val zip = address.zip
            // Joins line1, line2, state and zip with single spaces on one line.
            holder!!.getTextView(R.id.tvAddress).setText("$line1 $line2 $state $zip")
            holder.getImageView(R.id.ivSelect).setImageResource(if (selectedIndex == position) R.drawable.ic_blue_selected else R.drawable.ic_blue_select)
        }

    }

    companion object {
        private var instance: E911DialogFragment? = null
        /**
         * Returns the same dialog on every call once it has been built. A callback set earlier
         * stays until withCallback replaces it.
         */
        fun getInstance(): E911DialogFragment {
            if (instance == null) {
                instance = E911DialogFragment()
            }
            return instance as E911DialogFragment

        }
    }
}
