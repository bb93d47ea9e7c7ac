package com.syvolin.base.util

/** The date helpers under the name some screens import. */
typealias DateUtils = DateUtils2
