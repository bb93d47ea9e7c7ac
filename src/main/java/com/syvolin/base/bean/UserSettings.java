package com.syvolin.base.bean;

public interface UserSettings {
    boolean isLoggedIn();

    boolean isVerified();

    boolean isAdmin();

    boolean isGuest();

    int getUserType();

    /**
     * accountInfo may be null, while userName and userToken are always non-null strings.
     */
    UserInfo getAccountInfo();

    String getUserName();

    String getUserToken();

    boolean isNotificationEnabled();

    void setNotificationEnabled(boolean enabled);
}
