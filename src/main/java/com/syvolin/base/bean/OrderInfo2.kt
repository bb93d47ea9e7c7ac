/*
 * Read-only contract for an order's binding, service state, end time and code.
 */
package com.syvolin.base.bean

interface OrderInfo2 {
    fun hasBind(): Boolean

    fun isInService(): Boolean

    fun endTime(): Long

    fun businessOrderCode(): String
}
