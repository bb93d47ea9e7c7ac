/*
 * Lets callers look up a string property by key; any result may be null.
 */
package com.syvolin.base.device.provider

interface PropertyProvider {
    fun getProperty(key: String): String?
}
