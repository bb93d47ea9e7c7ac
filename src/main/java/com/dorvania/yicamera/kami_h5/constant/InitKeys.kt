/*
 * Holds the three fixed key names, for user, height and language, exposed through getters on the
 * companion object.
 */
package com.dorvania.yicamera.kami_h5.constant

interface InitKeys{
    
    companion object InitKeyNames{
        
        fun getUserKey(): String{
            return userKey
        }
        
        fun getLangKey(): String{
            return langKey
        }
        
        fun getHeightKey(): String{
            return heightKey
        }
        
        private val userKey = "initUser"
        private val heightKey = "initHeight"
        private val langKey = "initLang"
    }
}
