/*
 * Presenter contract with two lifecycle hooks, start and pause.
 */
package com.syvolin.babycam

interface BasePresenter {
    fun start()
    fun pause()

}
