/*
 * Exposes the account name, token and token secret from injected user settings; each getter reads
 * through getAccountInfo, so userdata must be set first.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.UserSettings;

public class UserManager {
    UserSettings userdata;

    public UserManager(UserSettings userdata) {
        this.userdata = userdata;
    }
    public String getUserAccount() {
        return userdata.getAccountInfo().getAccount();
    }

    public String getUserToken() {
        return userdata.getAccountInfo().getToken();
    }

    public String getUserTokenSecret() {
        return userdata.getAccountInfo().getTokenSecret();
    }
}
