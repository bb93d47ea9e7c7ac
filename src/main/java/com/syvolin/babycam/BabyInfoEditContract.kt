/*
 * Declares the view/presenter pair for the baby info edit screen. The presenter takes field edits
 * from the view and pushes values back through the view's update methods. It also toggles the save
 * button and finishes the screen. Saving and binding to a device are asynchronous, returning
 * Singles.
 */
package com.syvolin.babycam

import io.reactivex.Single
interface BabyInfoEditContract {
    interface View {
        fun showHeader(show: Boolean)

        fun updateBabyNickName(nickname: String)

        fun updateBabyGender(gender: Int)

        fun updateBabyBirthDay(birthDay: Long)

        fun updateBabyIcon(icon: String)

        fun setSaveEnable(enable: Boolean)

        fun finish()
    }

    interface Presenter : BasePresenter {

        fun setView(view: View)

        fun setBabyNickName(nickname: String)

        fun setBabyGender(gender: Int)

        fun setBabyBirthDay(birthDay: Long)

        /**
         * Unlike the other setters, setting the icon returns a Single<Boolean> rather than returning
         * nothing.
         */
        fun setBabyIcon(icon: String): Single<Boolean>

        fun hasDeviceBindedToBaby(): Boolean

        fun deleteBabyInfo()

        fun saveBabyInfo(): Single<Long>

        fun bindBabyToDevice(uid: String, babyId: Long): Single<Boolean>
    }
}
