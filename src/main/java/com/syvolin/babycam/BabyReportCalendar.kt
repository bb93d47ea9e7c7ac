/*
 * One report calendar entry, with Gson-exposed baby id, data count and time.
 */
package com.syvolin.babycam

import com.google.gson.annotations.Expose

class BabyReportCalendar(
    @Expose var babyId: Long,
    @Expose var dataCount: Int,
    @Expose var dataTime: Long
)
