// Stand-in for the Xiaomi account OAuth SDK's XiaomiOAuthFuture (no registry serves the SDK): the
// pending answer of an authorization or open-API call.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public interface XiaomiOAuthFuture<V> {
    V getResult() throws OperationCanceledException, IOException, XMAuthericationException;
}
