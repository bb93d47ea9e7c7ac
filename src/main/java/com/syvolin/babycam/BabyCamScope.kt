package com.syvolin.babycam

import javax.inject.Scope

/**
 * Scope of the objects that BabyCamModule provides: one per BabyCamComponent.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class BabyCamScope
