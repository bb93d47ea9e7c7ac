/*
 * Shows a baby's diary as a paged grid with sticky date headers, and lets the user open, edit,
 * share or delete entries. On view creation it fetches the baby's service status and the first
 * page for today. Further pages load as the user nears the end of the list, and each page is
 * appended to `infos`, which is handed to the adapter. `PAGE_NUM`, `selectTime` and `isSelect`
 * together decide which page and date the next `getDiaryList` call asks for. Any detail-screen
 * result, delete or day change resets to page 1.
 */
package com.syvolin.babycam.diary

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.uber.autodispose.AutoDispose
import com.syvolin.babycam.BabyDiaryInfoActivity
import com.syvolin.babycam.BabyDiaryManager
import com.syvolin.babycam.BabyDiaryShareFragment
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.babycam.BabyServiceIntroductionActivity
import com.syvolin.babycam.BabyServiceManager
import com.syvolin.babycam.BabyServiceStatus
import com.syvolin.babycam.R
import com.syvolin.base.view.calendar.CalendarDay
import com.syvolin.log.AntsLog
import com.syvolin.babycam.util.DateUtil
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.view.StickyGridHeadersGridView
import com.syvolin.cloud.newCloud.download.CloudManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.TimeZone
import javax.inject.Inject

class BabyDiaryFragment : BaseUiFragment(), View.OnClickListener {

    @Inject
    lateinit var mBabyInfoManager: BabyInfoManager
    @Inject
    lateinit var deviceManager: DeviceManager
    @Inject
    lateinit var userManager: UserSettings

    /**
     * Per-user, per-baby manager obtained in onCreate. Its `getNextId()` returning -1 is read as
     * "no more pages".
     */
    private var babyDiaryManager: BabyDiaryManager? = null
    /**
     * Set before each request and cleared only in `onNext`, so scroll events do not start a second
     * load while one is in flight.
     */
    private var loadingDiary: Boolean = false
    /**
     * Backing list shared with the adapter through `setData`. Click and scroll handlers index into
     * it by grid position, so its order must match what the grid shows.
     */
    private val infos = ArrayList<BabyDiary>()
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private var babyDiaryAdapter: BabyDiaryAdapter? = null
    private var babyServiceStatus: BabyServiceStatus? = null
    private var babyId: Long = 0
    /**
     * Becomes true once a day is picked from outside. From then on, requests pass the chosen date
     * instead of -1, and empty placeholders take the selected day as their header.
     */
    private var isSelect: Boolean = false
    /**
     * Time whose day is being shown. It is overwritten on every `getDiaryList` call and reused for
     * reloads after edits and deletes.
     */
    private var selectTime: Long = 0
    /**
     * Diary whose settings icon was tapped last. The caption, share and delete actions of the
     * popup all act on it.
     */
    private var babyDiary: BabyDiary? = null
    private var popupWindow: PopupWindow? = null
    /**
     * Starts true. Once `resetTodayNoDiaryTip` clears it, unselected loads always put an empty
     * placeholder at the top.
     */
    private var todayHasDiary = true

    private var lastVisibleItem: Int = 0
    private var firstVisibleItem: Int = 0

    /**
     * Next page to request, starting at 1. Each successful page increments it, and reloads set it
     * back to 1 so the list is cleared.
     */
    private var PAGE_NUM = 1
    private val PAGE_SIZE = 20

    /**
     * Used both for opening an entry and for editing its caption, so `onActivityResult` reloads
     * after either one.
     */
    val BABY_DIARY_INFO_REQUEST_CODE = 10002

    /**
     * Defaults to this device's zone, but is replaced by the zone passed in arguments. It is used
     * for day comparisons and by the adapter.
     */
    private var gmtStr = TimeZone.getDefault().id;

    private val mOnScrollListener = object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition()
            lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition()
            val totalCount = mLinearLayoutManager.itemCount

            //向下滚动
            if (!loadingDiary && babyDiaryManager!!.getNextId() != -1L && lastVisibleItem >= totalCount - 3 && dy > 0) {
                getDiaryList(selectTime)
            }
            if (dy > 0) {
                if (lastVisibleItem < infos.size) {
                    val info = infos[lastVisibleItem]
                    if (activity != null && activity is BabyDiaryActivity) {
                        (activity as BabyDiaryActivity).setDiaryTime(info.headId)
                    }
                }
            } else {
                if (firstVisibleItem < infos.size) {
                    val info = infos[firstVisibleItem]
                    if (activity != null && activity is BabyDiaryActivity) {
                        (activity as BabyDiaryActivity).setDiaryTime(info.headId)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BabyModuleManager.babyCamComponent.inject(this)
        if (arguments != null) {
            // Reads the baby and the camera's time zone id from the arguments. The manager below
            // is keyed on the baby id read here, so this must run first.
            babyId = arguments?.getLong("baby_id")!!
            gmtStr = arguments?.getString("device_timezone_id")
        }
        babyDiaryManager = BabyDiaryManager.instance(BabyModuleManager.user.userId, babyId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_baby_diary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mLinearLayoutManager = androidx.recyclerview.widget.LinearLayoutManager(getActivity())
        babyDiaryAdapter = BabyDiaryAdapter(this)
        // The adapter formats entries in the camera's zone rather than the phone's.
        val timeZone = TimeZone.getTimeZone(gmtStr)
        babyDiaryAdapter!!.timeZone = timeZone
        requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary).adapter = babyDiaryAdapter
        requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary).setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // `position` indexes `infos` directly. Only real content entries open the detail
                // screen; placeholder rows (expired, no service, empty) ignore taps.
                val info = infos[position]
                if (info.type == BabyDiary.BABY_DIARY_CONTENT) {
                    val intent = Intent(activity, BabyDiaryInfoActivity::class.java)
                    val bundle = Bundle()
                    bundle.putSerializable("baby_diary_info", info)
                    bundle.putLong("baby_id", babyId)
                    bundle.putString("device_timezone_id", gmtStr)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, BABY_DIARY_INFO_REQUEST_CODE)
                }
            }
        })
        requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary).setOnScrollListener(object : AbsListView.OnScrollListener{
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            // Loads the next page once the last visible cell is within three of the end. For
            // example, first 10 plus 8 visible against a total of 20 gives 18 >= 17, which
            // triggers a load if none is running and more pages exist.
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (!loadingDiary && babyDiaryManager!!.getNextId() != -1L && firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
                    getDiaryList(selectTime)
                }
                // The stickied header carries its `BabyDiary` as a tag. Its `headId` is pushed to
                // the hosting activity so the activity can show the date of the section at the
                // top.
                if(requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary).stickiedHeader!=null) {
                    if (requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary).stickiedHeader.tag != null &&
                            requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary).stickiedHeader.tag is BabyDiary) {
                        val diary = requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary).stickiedHeader.tag as (BabyDiary)
                        if (activity != null && activity is BabyDiaryActivity) {
                            (activity as BabyDiaryActivity).setDiaryTime(diary.headId)
                        }
                    }
                }
            }
        })
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary), true)
        requireView().findViewById<StickyGridHeadersGridView>(R.id.rvBabyDiary).setOnHeaderClickListener(object : StickyGridHeadersGridView.OnHeaderClickListener{
            override fun onHeaderClick(parent: AdapterView<*>?, view: View?, id: Long) {

            }
        })
        // Status is requested before the first diary load, but arrives asynchronously. The
        // placeholder logic in `getDiaryList` uses whatever value is held when a page comes back.
        loadBabyServiceStatus()
        AntsLog.d("BabyDiaryActivity", "----this.selectTime ${selectTime}")
        // The first load is for today. Because `isSelect` is still false, the request passes -1
        // rather than this date.
        selectTime = CalendarDay.today().getDate().time
        getDiaryList(selectTime)
    }

    private fun loadBabyServiceStatus() {
        // Seeds the field with the manager's cached status, then replaces it when the fresh
        // request succeeds. On failure the cached value is kept and the error is only logged.
        // AutoDispose ties the subscription to this fragment's scope.
        babyServiceStatus = mBabyInfoManager?.babyServiceStatus
        mBabyInfoManager?.getBabyServiceStatus(1, userManager.accountInfo.userId.toLong())!!
                .observeOn(AndroidSchedulers.mainThread())
                .`as`<com.uber.autodispose.SingleSubscribeProxy<BabyServiceStatus?>>(AutoDispose.autoDisposable(scopeProvider))!!
                .subscribe(Consumer { babyServiceStatus ->
                    this.babyServiceStatus = babyServiceStatus
                }, Consumer {e ->
                    AppLogger.e("load baby status error $e");
        })
    }

    fun resetTodayNoDiaryTip() {
        this.todayHasDiary = false
    }

    /**
     * Reloads from page 1 only when the picked time falls on a different day, in the camera's
     * zone, than the one shown. Picking another moment of the same day does nothing except set
     * `isSelect`.
     */
    fun loadDiaryForSelectTime(time: Long) {
        this.isSelect = true
        val currentDay = DateUtil.getTodayMilliSeconds(selectTime, gmtStr)
        val selectDay = DateUtil.getTodayMilliSeconds(time, gmtStr)
        if(currentDay != selectDay) {
            PAGE_NUM = 1
            getDiaryList(time)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning OK from the detail or edit screen means an entry may have changed, so the
        // current day is reloaded from page 1.
        if (resultCode == Activity.RESULT_OK && requestCode == BABY_DIARY_INFO_REQUEST_CODE) {
            PAGE_NUM = 1
            getDiaryList(selectTime)
        }
    }

    /**
     * Requests page `PAGE_NUM` for the baby. The date is -1 until a day has been picked, otherwise
     * the given time. Page 1 replaces the list and later pages append to it. For example, a first
     * page of 20 entries fills `infos` with 20 and sets `PAGE_NUM` to 2, so the next scroll load
     * asks for page 2.
     */
    fun getDiaryList(date: Long) {
        loadingDiary = true
        selectTime = date
        babyDiaryManager?.getDiaryList(babyId, PAGE_NUM,
                if(!isSelect) -1 else date, PAGE_SIZE)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.`as`(AutoDispose.autoDisposable<List<BabyDiary>>(scopeProvider))
                ?.subscribe(object : BaseObserver<List<BabyDiary>>() {
                    override fun onNext(infos: List<BabyDiary>) {
                        loadingDiary = false
                        if (PAGE_NUM == 1) {
                            this@BabyDiaryFragment.infos.clear()
                        }
                        PAGE_NUM++
                        this@BabyDiaryFragment.infos.addAll(infos)
                        // These use the single-argument `getTodayMilliSeconds`, unlike
                        // `loadDiaryForSelectTime`, which passes the camera's zone. Status
                        // placeholders are only added when the shown day equals the current day.
                        val timeToday = DateUtil.getTodayMilliSeconds(selectTime)
                        val currentTime = DateUtil.getTodayMilliSeconds(System.currentTimeMillis());
                        if(timeToday == currentTime) {
                            if(babyServiceStatus != null) {
                                // An expired or unavailable subscription puts a matching notice
                                // row at the top of today's list, whatever the list holds. An
                                // available service adds an empty row only when nothing was
                                // returned.
                                if (babyServiceStatus!!.subscribeStatus == BabyServiceStatus.SERVICE_EXPIRED) {
                                    val babyDiary = BabyDiary()
                                    babyDiary.headId = currentTime
                                    babyDiary.type = BabyDiary.BABY_DIARY_EXPIRED
                                    babyDiary.createTime = currentTime
                                    this@BabyDiaryFragment.infos.add(0, babyDiary)
                                }
                                else if (babyServiceStatus!!.subscribeStatus == BabyServiceStatus.SERVICE_UNAVAILABLE) {
                                    val babyDiary = BabyDiary()
                                    babyDiary.headId = currentTime
                                    babyDiary.type = BabyDiary.BABY_DIARY_NO_SERVICE
                                    babyDiary.createTime = currentTime
                                    this@BabyDiaryFragment.infos.add(0, babyDiary)
                                }
                                else if(babyServiceStatus!!.subscribeStatus == BabyServiceStatus.SERVICE_AVAILABLE && this@BabyDiaryFragment.infos.size == 0) {
                                    val babyDiary = BabyDiary()
                                    babyDiary.headId = if(isSelect) timeToday else currentTime
                                    babyDiary.type = BabyDiary.BABY_DIARY_EMPTY
                                    babyDiary.createTime = currentTime
                                    this@BabyDiaryFragment.infos.add(0, babyDiary)
                                }
                            }
                        }
                        // A further empty row is inserted when the list is still empty, which
                        // covers days other than today. It is also inserted on unselected loads
                        // once `todayHasDiary` has been cleared.
                        if (this@BabyDiaryFragment.infos.size == 0 || (!todayHasDiary && !isSelect)) {
                            val babyDiary = BabyDiary()
                            babyDiary.headId = if(isSelect) timeToday else currentTime
                            babyDiary.type = BabyDiary.BABY_DIARY_EMPTY
                            babyDiary.createTime = currentTime
                            this@BabyDiaryFragment.infos.add(0, babyDiary)
                        }
                        babyDiaryAdapter?.setData(this@BabyDiaryFragment.infos)
                    }
                })
    }

    override fun onClick(view: View?) {
        // The settings icon carries its diary as the view tag. Storing it here is what the popup
        // actions below depend on, so they must follow a tap on `ivSet`.
        if (view!!.id == R.id.ivSet) {
            babyDiary = view.tag as BabyDiary
            showDiarySet(view)
        } else if (view.id == R.id.tvSetCaption) {
            // Each popup action closes the menu first; dismissing also restores the background
            // alpha through the dismiss listener.
            if (popupWindow != null) {
                popupWindow?.dismiss()
            }
            val intent = Intent(activity, BabyDiaryInfoActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("baby_diary_info", babyDiary)
            bundle.putLong("baby_id", babyId)
            bundle.putString("device_timezone_id", gmtStr)
            bundle.putBoolean("baby_diary_info_edit", true)
            intent.putExtras(bundle)
            startActivityForResult(intent, BABY_DIARY_INFO_REQUEST_CODE)
        } else if (view.id == R.id.tvSetShare) {
            if (popupWindow != null) {
                popupWindow?.dismiss()
            }
            val shareFragment: BabyDiaryShareFragment = BabyDiaryShareFragment.newInstance(babyDiary!!)
            shareFragment.show(this@BabyDiaryFragment.childFragmentManager)

        } else if (view.id == R.id.tvSetDelete) {
            if (popupWindow != null) {
                popupWindow?.dismiss()
            }
            showDeleteDialog()
        } else if (view.id == R.id.tvLearn) {
            startActivity(Intent(activity, BabyServiceIntroductionActivity::class.java))
        } else if (view.id == R.id.tvBuyBaby) {
            // Buying the baby service is delegated to `BabyServiceManager` with the device
            // manager, and renewal opens the cloud purchase screen.
            BabyServiceManager.activeService(activity!!, deviceManager)
        } else if (view.id == R.id.tvRenew) {
            CloudManager.getInstance().openDefaultPurchase()
        }
    }


    /**
     * Builds the popup once and reuses it, with this fragment handling its three actions. Tapping
     * the icon again while the popup shows closes it. Showing it dims the background to half
     * alpha, and any dismissal brings it back to full.
     */
    private fun showDiarySet(view: View) {
        if (popupWindow == null) {
            val rootView = layoutInflater.inflate(R.layout.layout_baby_diary_set, null)
            rootView.findViewById<View>(R.id.tvSetCaption).setOnClickListener(this)
            rootView.findViewById<View>(R.id.tvSetShare).setOnClickListener(this)
            rootView.findViewById<View>(R.id.tvSetDelete).setOnClickListener(this)
            popupWindow = PopupWindow(rootView,
                    resources.getDimensionPixelSize(R.dimen.height_120dp), resources.getDimensionPixelSize(R.dimen.height_120dp))
            popupWindow!!.isOutsideTouchable = true
            popupWindow!!.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
            popupWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            popupWindow!!.setOnDismissListener {
                mActivity.helper.setBackgroundAlpha(1f, false)
            }
        }
        if (popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
        } else {
            mActivity.helper.setBackgroundAlpha(0.5f, true)
            popupWindow!!.showAsDropDown(view, 0, 0)
        }
    }

    private fun showDeleteDialog() {
        // The left button is the delete action and the right is cancel. Only the left one does
        // anything.
        helper
                .showDialog(R.string.baby_diary_delete_pop1,
                        R.string.baby_diary_delete_pop2, R.string.system_delete2, R.string.cancel, false,
                        object : OnDialogButtonClickListener {
                            override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
                                deleteDiary()
                            }

                            override fun onDialogRightBtnClick(dialog: SimpleDialog) {
                            }
                        })
    }

    /**
     * Deletes the diary picked through the settings icon. On a true result it clears the list and
     * reloads the current day from page 1. A false result leaves the list untouched.
     */
    private fun deleteDiary() {
        babyDiaryManager?.deleteDiary(babyDiary!!.id)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.`as`(AutoDispose.autoDisposable<Boolean>(scopeProvider))
                ?.subscribe(object : BaseObserver<Boolean>() {
                    override fun onNext(aBoolean: Boolean) {
                        if (aBoolean) {
                            infos.clear()
                            PAGE_NUM = 1
                            getDiaryList(selectTime)
                        }
                    }
                })
    }

}
