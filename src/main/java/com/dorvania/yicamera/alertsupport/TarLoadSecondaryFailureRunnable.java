/*
 * Posted to the main thread by TarLoadSecondaryRunnable; reports failure through that runnable's
 * callback.
 */
package com.dorvania.yicamera.alertsupport;

class TarLoadSecondaryFailureRunnable implements Runnable {

    final TarLoadSecondaryRunnable owner;

    TarLoadSecondaryFailureRunnable(TarLoadSecondaryRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.callback.onFailure();
    }
}
