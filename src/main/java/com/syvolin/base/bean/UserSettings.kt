package com.syvolin.base.bean

interface UserSettings {
    val isLoggedIn:Boolean
    val isVerified:Boolean
    val isAdmin:Boolean
    val isGuest:Boolean
    val userType:Int
    /**
     * accountInfo may be null, while userName and userToken are always non-null strings.
     */
    val accountInfo:UserInfo?
    val userName:String
    val userToken:String
    var isNotificationEnabled:Boolean
}
