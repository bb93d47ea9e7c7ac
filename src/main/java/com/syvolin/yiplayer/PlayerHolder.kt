/*
 * Process-wide holder for the player component and CameraInterface; both are lateinit, so init
 * must run before either is read.
 */
package com.syvolin.yiplayer

import com.syvolin.base.di.AppComponent

object PlayerHolder{
    lateinit var playerComponent: PlayerComponent
    lateinit var cameraInterface: CameraInterface
    fun init(appComponent: AppComponent, mCameraInterface: CameraInterface) {
        playerComponent = (PlayerInjector.factory().createComponent(appComponent))
        cameraInterface=mCameraInterface
    }
}
