// Stand-in for the Xiaomi push SDK's PushMessageReceiver (no registry serves the SDK): the
// broadcast receiver that the app subclasses. It turns the push broadcasts (see MiPushStandIn) into
// the callbacks: a command result, a pass-through message, a notification that arrived, a
// notification that was tapped.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Serializable command = intent.getSerializableExtra(MiPushStandIn.EXTRA_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
            return;
        }
        Serializable extra = intent.getSerializableExtra(MiPushStandIn.EXTRA_MESSAGE);
        if (!(extra instanceof MiPushMessage)) {
            return;
        }
        MiPushMessage message = (MiPushMessage) extra;
        if (MiPushStandIn.ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (message.getPassThrough() == 1) {
            onReceivePassThroughMessage(context, message);
        } else if (message.isNotified()) {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
