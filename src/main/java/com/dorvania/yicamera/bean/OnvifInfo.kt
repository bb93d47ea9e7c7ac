/*
 * Holds ONVIF state and credentials, with default account and password values.
 */
package com.dorvania.yicamera.bean

data class OnvifInfo(
    var state: Int = 0,
    var onvifAccount : String = "YiCamera",
    var onvifPassword :String = "12345678"
)
