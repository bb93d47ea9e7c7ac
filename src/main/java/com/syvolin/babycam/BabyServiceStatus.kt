/*
 * Gson-mapped subscription record holding an end time, a status code and the device uids it
 * covers. Expose marks each field for Gson's expose-aware handling. By default endTime is -1,
 * subscribeStatus is 0 (equal to SERVICE_UNAVAILABLE) and uids is empty. An empty uids list sends
 * BabyServiceManager.activeService to the no-device dialog.
 */
package com.syvolin.babycam

import com.google.gson.annotations.Expose

data class BabyServiceStatus(
        @Expose
        var endTime:Long = -1,
        @Expose
        var subscribeStatus :Int = 0,
        @Expose
        var uids :MutableList<String> = ArrayList()

) {
    /**
     * SERVICE_EXPIRED and PAYSTATUS_OVERDUE share 50, and SERVICE_AVAILABLE and PAYSTATUS_PAYING
     * share 20. Compare a status only with codes from its own group. The getters expose the values
     * (the SERVICE_ ones are also fields).
     */
    companion object{
        /**
         * SERVICE_UNAVAILABLE is a val, while the other two SERVICE_ codes are vars, so
         * reassigning them changes what their getters return.
         */
        @JvmField val SERVICE_UNAVAILABLE = 0
        @JvmField var SERVICE_EXPIRED = 50
        @JvmField var SERVICE_AVAILABLE = 20


        /**
         * The pay codes run from 10 to 70 in steps of 10 and are private, so they are reachable
         * only through the getters.
         */
        private var PAYSTATUS_NOTPAIED = 10
        private var PAYSTATUS_PAYING = 20
        private var PAYSTATUS_PAIED = 30
        private var PAYSTATUS_FAILED = 40
        private var PAYSTATUS_OVERDUE = 50
        private var PAYSTATUS_CANCELED = 60
        private var PAYSTATUS_CANCELED_BY_SYS = 70

        fun getSERVICE_UNAVAILABLE(): Int {
            return SERVICE_UNAVAILABLE
        }

        fun getSERVICE_EXPIRED(): Int {
            return SERVICE_EXPIRED
        }
        fun getSERVICE_AVAILABLE(): Int {
            return SERVICE_AVAILABLE
        }

        fun getPAYSTATUS_NOTPAIED(): Int {
            return PAYSTATUS_NOTPAIED
        }

        fun getPAYSTATUS_PAYING(): Int {
            return PAYSTATUS_PAYING
        }

        fun getPAYSTATUS_PAIED(): Int {
            return PAYSTATUS_PAIED
        }

        fun getPAYSTATUS_FAILED(): Int {
            return PAYSTATUS_FAILED
        }

        fun getPAYSTATUS_OVERDUE(): Int {
            return PAYSTATUS_OVERDUE
        }

        fun getPAYSTATUS_CANCELED(): Int {
            return PAYSTATUS_CANCELED
        }

        fun getPAYSTATUS_CANCELED_BY_SYS(): Int {
            return PAYSTATUS_CANCELED_BY_SYS
        }


    }
}
