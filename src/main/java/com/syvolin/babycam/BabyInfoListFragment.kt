/*
 * Lists the user's babies for selection, marks which ones are already bound, and returns the
 * chosen baby id to the hosting activity as its result. onViewCreated injects the manager, wires
 * the adapter and buttons, and then loads the list. The load fills infos and bindedInfos on an IO
 * thread and hands both to the adapter on the main thread. Each selection goes through onRelation,
 * which turns the next button on or off. Next then either binds the baby to the device named by
 * the uid argument before finishing, or finishes at once.
 */
package com.syvolin.babycam

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.uber.autodispose.AutoDispose
import com.syvolin.log.AntsLog
import com.syvolin.base.ui.BaseUiFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class BabyInfoListFragment : BaseUiFragment(), View.OnClickListener, BabyInfoAdapter.OnItemClickListener, BabyInfoAdapter.OnRelationListener  {


    /**
     * Injected in onViewCreated through BabyModuleManager's component; as a lateinit property it
     * throws if read before that.
     */
    @Inject
    lateinit var babyInfoManager: BabyInfoManager
    private var tvSave: TextView? = null
    private var babyDiaryAdapter: BabyInfoAdapter? = null
    private var rvBabyInfo: RecyclerView? = null
    private var TAG = "BabyInfoListFragment"
    /**
     * All babies from the last load, in server order; positions here match adapter positions
     * because the same list is passed to setData.
     */
    private var infos: ArrayList<BabyInfo>? = ArrayList()
    /**
     * The part of infos whose bound lookup returned true; onRelation refuses to select these.
     */
    private var bindedInfos: ArrayList<BabyInfo>? = ArrayList()
    /**
     * Device uid from the fragment arguments; when it is null, next returns the selection without
     * binding.
     */
    private var uid: String? = null

    private fun getBabyInfoList() {
        showLoading()
        infos?.clear()
        val babyInfoList = babyInfoManager.getBabyList()
        // The map runs on an IO scheduler because it calls blockingGet once per baby, so N babies
        // cost N sequential bound lookups before the UI updates.
        babyInfoList.observeOn(Schedulers.io()).map(Function<List<BabyInfo>, Unit> {
            infos?.clear()
            bindedInfos?.clear()
            for (info: BabyInfo in it) {
                // A failing lookup only keeps that baby out of bindedInfos: it was already added
                // to infos, so it still appears as selectable.
                try {
                    infos?.add(info)
                    val isBinded = babyInfoManager.getBabyBinded(info.babyId).blockingGet()!!
                    if (isBinded) {
                        bindedInfos?.add(info)
                    }

                } catch (e : Exception){
                    e.printStackTrace()
                }

            }
        }).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable<Unit>(this.scopeProvider)).subscribe(Consumer {
            dismissLoading()
            // An empty list hands off to the activity's updateBabyInfo(false) and leaves the
            // adapter untouched.
            if(infos!!.size==0) {
                (activity as BabyInfoEditActivity).updateBabyInfo(false)
                return@Consumer
            }
            // A baby id stored in BabyInfoEditFragment preselects the matching row once and is
            // then reset to BABYID_NOTSET, so later reloads don't reselect it; for example, ids
            // [7, 12] with stored id 12 give index 1.
            if(BabyInfoEditFragment.babyid != BabyInfo.BABYID_NOTSET){
                var index = -1
                infos?.forEachIndexed { position: Int, babyInfo: BabyInfo ->
                    if (babyInfo.babyId == BabyInfoEditFragment.babyid)
                        index = position
                }
                if (index !=-1) {
                    babyDiaryAdapter?.setSelectedItem(index)
                    // Runs the same bound check as a user selection, so a preselected bound baby
                    // is rejected and next stays disabled.
                    onRelation(infos!!.get(index))
                }
                BabyInfoEditFragment.babyid = BabyInfo.BABYID_NOTSET
            }

            babyDiaryAdapter?.setData(infos)
            babyDiaryAdapter?.setBindedBabies(bindedInfos)
        }, Consumer {
            // On error only the loading indicator is dismissed, and the user is shown no message.
            dismissLoading()
        })
    }

    /**
     * Binds babyId to the device uid; a true result finishes the activity with RESULT_OK and the
     * id under baby_id, while a false result or an error is only logged.
     */
    fun bindBabyToDevice(uid: String, babyId: Long) {
        babyInfoManager.bindBabyIdToDevice(babyId, uid).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable<Boolean>(this.scopeProvider))
                .subscribe(Consumer {
                    if (it) {
                        AntsLog.e("BabyInfoListFragment", "bindBabyInfo success")

                        val data = Intent()
                        data.putExtra("baby_id", babyId)
                        activity!!.setResult(Activity.RESULT_OK, data)
                        activity!!.finish()
                    } else {
                        AntsLog.e("BabyInfoListFragment", "bindBabyInfo error")
                    }
                }, Consumer {
                    AntsLog.e("BabyInfoListFragment", "bindBabyInfo error")
                })


    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.tvNext) {
            // Next is enabled only when onRelation accepts a non-null, unbound baby, so a
            // selection is expected here.
            val baby  = babyDiaryAdapter?.getSelectedItem()
            // With a device uid, the result is returned only after the bind call reports true; a
            // failure keeps the screen open.
            if (uid != null) {
                babyInfoManager.bindBabyIdToDevice(baby!!.babyId, uid!!).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable<Boolean>(this.scopeProvider)).subscribe(Consumer {
                    if (it) {
                        val data = Intent()
                        data.putExtra("baby_id", baby!!.babyId)
                        AntsLog.e(TAG, "save baby info ${baby!!.babyId} !!!")
                        activity?.setResult(Activity.RESULT_OK, data)
                        activity?.finish()
                    }else{
                        AntsLog.e(TAG, "bind baby failed ")
                    }
                }, Consumer {
                    AntsLog.e(TAG, "bind baby failed ")
                })
            }else{
                    // Without a uid nothing is bound, and the selected id goes straight back to
                    // the caller.
                    val data = Intent()
                    data.putExtra("baby_id", baby!!.babyId)
                    AntsLog.e(TAG, "save baby info ${baby!!.babyId} !!!")
                    activity?.setResult(Activity.RESULT_OK, data)
                    activity?.finish()
                }
        } else if (id == R.id.addNew) {
            (activity as BabyInfoEditActivity).updateBabyInfo(false)
        } else if (id == R.id.cancel) {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_baby_info_list, null)

        return v
    }

    /**
     * item click
     * @param view
     * @param position position
     */
    override fun onItemClick(view: View, position: Int) {
        Log.i("BabyInfoListFragment", "onItemClick")
    }

    /**
     * Called by the adapter when a row is chosen, and by the load for preselection. A bound baby
     * shows system_binded, clears the selection with -1 and disables next; any other non-null baby
     * enables next, and null disables it.
     */
    override fun onRelation(info: BabyInfo?) {
        if(bindedInfos!!.contains(info)){
            getHelper().showMessage(R.string.system_binded)
            babyDiaryAdapter!!.setSelectedItem(-1)
            requireView().findViewById<TextView>(R.id.tvNext).isEnabled = false
            babyDiaryAdapter!!.notifyDataSetChanged()
        }else {
            val nextButton = requireView().findViewById<TextView>(R.id.tvNext)
            nextButton.isEnabled = info != null
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Injection has to run before getBabyInfoList, which uses babyInfoManager. Next starts
     * disabled until onRelation accepts a selection.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        BabyModuleManager.babyCamComponent.inject(this)
        uid = arguments?.getString("uid")
        rvBabyInfo = findView(R.id.babylist)
        requireView().findViewById<TextView>(R.id.tvNext).setOnClickListener(this)
        val nextButton = requireView().findViewById<TextView>(R.id.tvNext)
        nextButton.isEnabled = false
        rvBabyInfo!!.layoutManager = LinearLayoutManager(activity!!.applicationContext)
        babyDiaryAdapter = BabyInfoAdapter()
        babyDiaryAdapter?.mItemClickListener = this
        babyDiaryAdapter?.onRelationListener = this
        rvBabyInfo!!.adapter = babyDiaryAdapter

        //禁止列表刷新的动画
        rvBabyInfo!!.itemAnimator = null

        view.findViewById<View>(R.id.tvNext).setOnClickListener(this)
        view.findViewById<View>(R.id.addNew).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.cancel).setOnClickListener(this)

        getBabyInfoList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
