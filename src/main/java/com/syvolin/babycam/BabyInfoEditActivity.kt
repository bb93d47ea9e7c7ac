/*
 * Hosts the baby profile screen, placing either an edit fragment or a list fragment into flContent
 * once the baby list has loaded. onCreate reads the baby id, action code and uid from the intent,
 * and each onResume reloads the list through the injected manager. The `showed` flag makes the
 * fragment choice happen only on the first successful load. AutoDispose ends the subscription at
 * ON_DESTROY.
 */
package com.syvolin.babycam

import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.ui.BaseActivity
import com.syvolin.log.AntsLog
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject

class BabyInfoEditActivity : BaseActivity() {
    @Inject
    lateinit var babyInfoManager : BabyInfoManager

    /**
     * Subscriptions bound to this provider are disposed at ON_DESTROY, so a list load still
     * running then never calls back into a destroyed activity.
     */
    protected val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)
    }
    /**
     * Becomes true only after a successful load. From then on, later resumes neither show the
     * loading indicator nor replace the fragment again.
     */
    private var showed = false

    private var uid: String? = null
    private var babyid = BabyInfo.BABYID_NOTSET
    /**
     * -1 stands for no action extra and matches neither constant, so the uid decides which
     * fragment appears.
     */
    private var action = -1

    companion object{
        @JvmStatic
        var ACTION_EDIT = 0
        @JvmStatic
        var ACTION_SHOWDELETE = 1
    }

    private val TAG = "BabyInfoEditActivity"
    override fun onBackPressed() {
        var babylist = babyInfoManager.babylist
        // With an empty baby list the activity closes outright, rather than letting the default
        // handler pop a fragment off the back stack.
        if(babylist.size == 0){
            finish()
        }else{
            super.onBackPressed()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AntsLog.d(TAG, "onCreate")
        setContentView(R.layout.activity_baby_info_edit)
        BabyModuleManager.babyCamComponent.inject(this)
        babyid = intent.getLongExtra("baby_id", BabyInfo.BABYID_NOTSET)
        action = intent.getIntExtra("babyinfo_action", -1)
        uid = intent.getStringExtra("uid")
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if(!showed){
            showLoading()
        }
        // The loaded list is not read here. The load only acts as a gate before the first fragment
        // is chosen.
        babyInfoManager.getBabyList()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(this.scopeProvider))
                .subscribe({ list ->
                    dismissLoading()
                    if(showed){
                        return@subscribe
                    }
                    // For example, action 1 gives the edit fragment with delete shown. Action -1
                    // with a non-empty uid gives the list. Action -1 with no uid gives the edit
                    // fragment without delete.
                    if(action == ACTION_EDIT || action == ACTION_SHOWDELETE){
                        updateBabyInfo(action == ACTION_SHOWDELETE)
                    }else{
                        if(!TextUtils.isEmpty(uid)){
                            showBabyInfoList()
                        }else {
                            updateBabyInfo(false)
                        }
                    }
                    showed = true
                }, { e ->
                    dismissLoading()
                    // On failure `showed` stays false, so the next onResume shows the indicator
                    // again and retries.
                    AntsLog.d(TAG, "getBabyList error: " + e)
                })
    }

    fun showBabyInfoList(){
        val babyListFragment = BabyInfoListFragment()
        val args = Bundle()
        args.putString("uid", intent.getStringExtra("uid"));
        babyListFragment.arguments = args
        supportFragmentManager.beginTransaction().replace(R.id.flContent, babyListFragment).apply {
            // Only add to the back stack when a fragment is already shown
            if (supportFragmentManager.fragments != null && !supportFragmentManager.fragments.isEmpty()) {
                addToBackStack("babyList")
            }
            commit()
        }
    }

    fun updateBabyInfo(delete: Boolean){
        val babyInfoFrag = BabyInfoEditFragment()
        val args = Bundle()
        // Carries BABYID_NOTSET when the intent had no baby_id extra.
        args.putLong("baby_id", babyid)
        args.putString("uid", intent.getStringExtra("uid"));
        args.putBoolean("baby_info_delete", delete)
        babyInfoFrag.arguments = args
        supportFragmentManager.beginTransaction().replace(R.id.flContent, babyInfoFrag).apply {
            // Only add to the back stack when a fragment is already shown
            if (supportFragmentManager.fragments != null && !supportFragmentManager.fragments.isEmpty()) {
                addToBackStack("babyInfo")
            }
            commit()
        }
    }
}
