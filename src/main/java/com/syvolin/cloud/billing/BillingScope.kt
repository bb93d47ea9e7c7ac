package com.syvolin.cloud.billing

import javax.inject.Scope

/**
 * Scope of the objects that BillingModule provides: one per billing component.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class BillingScope
