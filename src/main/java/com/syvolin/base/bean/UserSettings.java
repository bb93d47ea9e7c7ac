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

    /** The server region of the signed-in account; empty while no one is signed in. */
    default String getRegion() {
        UserInfo info = getAccountInfo();
        return info == null ? "" : info.getRegion();
    }

    /** Whether the signed-in account belongs to the China region ("CN"). */
    default boolean isChinaUser() {
        return "CN".equals(getRegion());
    }
}
