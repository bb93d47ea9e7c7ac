/*
 * Posted to the main thread by TarLoadRunnable; reports failure through its owner's callback.
 */
package com.dorvania.yicamera.alertsupport;

class TarLoadFailureRunnable implements Runnable {

    final TarLoadRunnable owner;

    TarLoadFailureRunnable(TarLoadRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.callback.onFailure();
    }
}
