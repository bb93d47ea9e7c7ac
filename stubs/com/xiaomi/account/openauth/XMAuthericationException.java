// Stand-in for the Xiaomi account OAuth SDK's XMAuthericationException (no registry serves the
// SDK): an authorization or open-API call that the account service refused.
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
    public XMAuthericationException(String message) {
        super(message);
    }
}
