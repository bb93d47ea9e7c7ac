/*
 * Drives a screen that creates or edits one baby's profile, keeping an editable BabyInfo in memory
 * and pushing its fields to the view. setView must come before start(), which resolves the record
 * (new, cached, or fetched from the list) and renders it. The setters then change that record
 * until saveBabyInfo uploads any picked avatar and adds or updates it. pause() emits PAUSE on
 * lifecycleSubject, which cancels save and delete calls still in progress through lifecycle(), and
 * puts back the held-back avatar url unless a save succeeded.
 */
package com.syvolin.babycam

import android.text.TextUtils

import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.UserSettings
import com.syvolin.log.AntsLog

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.File

import javax.inject.Inject

class BabyInfoEditPresenter(babyId: Long) : BabyInfoEditContract.Presenter {

    enum class ActivityEvent {
        START,
        PAUSE,
    }

    private var babyInfo: BabyInfo? = null

    private var saved = false

    private var view: BabyInfoEditContract.View? = null

    /**
     * tempAvatarPath holds a picked local image waiting for upload, and tempAvatarUrl holds the
     * record's remote url while that url is blanked during editing.
     */
    private var tempAvatarPath = ""
    private var tempAvatarUrl = ""

    /**
     * A BehaviorSubject replays its latest event, so a Single composed with lifecycle() after
     * pause() and before the next start() is cancelled as soon as it subscribes.
     */
    val lifecycleSubject: BehaviorSubject<ActivityEvent> = BehaviorSubject.create()

    private var babyId: Long = BabyInfo.BABYID_NOTSET

    private var userId: String

    @Inject
    lateinit var babyInfoManager: BabyInfoManager

    @Inject
    lateinit var userManager: UserSettings

    companion object {
        var TAG = "BabyInfoEditPresenter"
    }

    init {
        // Injection has to run before userManager is read below, or the lateinit access throws
        // UninitializedPropertyAccessException.
        BabyModuleManager.babyCamComponent.inject(this)
        this.babyId = babyId

        userId = userManager.accountInfo.userId
    }

    private fun updateBabyInfo() {
        babyInfo?.let {
            // Keep the remote avatar url aside so it is only sent again once saved
            if (!TextUtils.isEmpty(it.avatarUrl)) {
                tempAvatarUrl = it.avatarUrl
                it.avatarUrl = ""
            }
            view?.updateBabyBirthDay(it.birthDay)
            view?.updateBabyGender(it.gender)
            view?.updateBabyNickName(it.nickName)
            if (tempAvatarPath.isNotEmpty()) {
                view?.updateBabyIcon(tempAvatarPath)
            } else {
                // Icon order: a newly picked path, else the stored avatarPath, else the remote
                // url. For example, with no pick and an empty avatarPath, the url set aside above
                // is shown.
                view?.updateBabyIcon(if (it.avatarPath.isEmpty()) tempAvatarUrl else it.avatarPath)
            }
            if (it.nickName.isNotEmpty()) {
                view?.setSaveEnable(true)
            } else {
                view?.setSaveEnable(false)
            }
            // The header appears only for a baby that has no id yet.
            view?.showHeader(it.babyId == BabyInfo.BABYID_NOTSET)
        }
    }

    override fun bindBabyToDevice(uid: String, babyId: Long): Single<Boolean> {
        return babyInfoManager.bindBabyIdToDevice(babyId, uid)
    }

    override fun pause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        if (!saved) {
            // Leaving without a successful save puts back the url that updateBabyInfo blanked.
            // saved is then cleared so the next session starts unsaved.
            babyInfo?.avatarUrl = tempAvatarUrl
        }
        saved = false
    }

    override fun saveBabyInfo(): Single<Long> {
        // Uploads a newly picked avatar synchronously before saving the baby
        if (tempAvatarPath.isNotEmpty() && File(tempAvatarPath).exists()) {
            // Both calls block the caller until the url fetch and the upload finish, and only the
            // url fetch is moved to the io scheduler. An empty url or a failed upload leaves the
            // avatar fields unchanged, and the save still goes ahead.
            val url = babyInfoManager.getBabyIconUploadUrl().subscribeOn(Schedulers.io()).blockingGet()
            if (url.isNotEmpty()) {
                val uploadResult = babyInfoManager.uploadImage(tempAvatarPath, url).blockingGet()
                AntsLog.d(TAG, "setBabyIcon upload result is $uploadResult")
                if (uploadResult) {
                    babyInfo!!.generateAvatarPath(BaseApplication.getInstance().baseContext)
                    babyInfo!!.updateAvatarCache(tempAvatarPath)
                    babyInfo!!.avatarUrl = url
                }
            } else {
                AntsLog.d(TAG, "setBabyIcon get upload url path failed")
            }
        }

        // New records go through addBaby, whose emitted Long is passed on. Existing ones go
        // through updateBaby, whose result is replaced by the current babyId. saved becomes true
        // only when the call succeeds and was not cancelled by PAUSE.
        return if (babyInfo!!.babyId == BabyInfo.BABYID_NOTSET) {
            babyInfoManager.addBaby(babyInfo!!)
                .compose(lifecycle())
                .map {
                    saved = true
                    it
                }
        } else {
            babyInfoManager.updateBaby(babyInfo!!)
                .compose(lifecycle())
                .map {
                    saved = true
                    babyInfo!!.babyId
                }
        }
    }

    override fun setBabyBirthDay(birthDay: Long) {
        babyInfo?.let {
            it.birthDay = birthDay
        }
    }

    override fun setBabyGender(gender: Int) {
        babyInfo?.let {
            it.gender = gender
        }
    }

    override fun setBabyIcon(path: String): Single<Boolean> {
        val file = File(path)
        // The file is only recorded here; upload waits for saveBabyInfo. A missing file leaves any
        // earlier pick in place.
        if (file.exists()) {
            tempAvatarPath = path
            return Single.just(true)
        }
        return Single.just(false)
    }

    override fun setBabyNickName(nickname: String) {
        babyInfo?.let {
            it.nickName = nickname
        }
        if (babyInfo?.nickName!!.isEmpty()) {
            view?.setSaveEnable(false)
        } else {
            view?.setSaveEnable(true)
        }
    }

    override fun setView(view: BabyInfoEditContract.View) {
        this.view = view
    }

    override fun start() {
        checkNotNull(view)
        lifecycleSubject.onNext(ActivityEvent.START)
        // Replaces the injected manager with the instance for this user on every start.
        babyInfoManager = BabyInfoManager.instance(userId)

        if (babyId == BabyInfo.BABYID_NOTSET) {
            babyInfo = BabyInfo()
            babyInfo!!.userId = userId
        } else {
            babyInfo = babyInfoManager.babylist[babyId]
            // If the cached entry is missing or has no id, the list is refreshed and the matching
            // entry is rendered on the main thread. The render below does nothing while babyInfo
            // is still null.
            if (babyInfo == null || babyInfo!!.babyId == BabyInfo.BABYID_NOTSET) {
                babyInfoManager.updateBabyList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        for (info in it) {
                            if (info.babyId == babyId) {
                                babyInfo = info
                                updateBabyInfo()
                                break
                            }
                        }
                    }, Consumer {
                        AntsLog.d(TAG, "updateBabyList failed: ${it.message}")
                    })
            }
        }
        updateBabyInfo()
    }

    override fun deleteBabyInfo() {
        babyInfo?.let {
            babyInfoManager.deleteBaby(it)
                .compose(lifecycle())
                .subscribe(Consumer {
                    if (it) {
                        // The screen closes only when deletion reports true; a false result or an
                        // error leaves it open.
                        view?.finish()
                    }
                }, Consumer {
                    AntsLog.d(TAG, "deleteBaby failed: ${it.message}")
                })
        }
    }

    override fun hasDeviceBindedToBaby(): Boolean {
        // Blocks until the device list arrives. It queries the constructor's babyId, so a new baby
        // is checked under BABYID_NOTSET.
        return babyInfoManager.getDeviceOnBaby(babyId).blockingGet().isNotEmpty()
    }

    // Cancels the upstream once the presenter is paused
    fun <T> lifecycle(): SingleTransformer<T, T> {
        // When the other source emits, takeUntil on a Single signals CancellationException
        // downstream, and firstOrError ties that to the first PAUSE.
        return SingleTransformer { upstream ->
            upstream.takeUntil(object : SingleSource<ActivityEvent> {
                override fun subscribe(observer: SingleObserver<in ActivityEvent>) {
                    lifecycleSubject.filter { it == ActivityEvent.PAUSE }.firstOrError().subscribe(observer)
                }
            })
        }
    }
}
