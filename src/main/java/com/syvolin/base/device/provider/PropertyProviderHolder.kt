/*
 * Holds one process-wide, mutable PropertyProvider slot that stays null until something assigns
 * it.
 */
package com.syvolin.base.device.provider

/**
 * 用于初始化
 */
object PropertyProviderHolder {
    var provider: PropertyProvider? = null
}
