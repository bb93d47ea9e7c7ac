package com.syvolin.base.bean;

/**
 * The signed-in account as the base modules see it; the app's own user bean implements it.
 */
public interface UserInfo {
    String getCountryCode();

    String getFirstName();

    String getNickname();

    String getRegionalUserName();

    String getLastName();

    String getAccount();

    String getSecret();

    String getToken();

    String getTokenWithSecret();

    String getIcon();

    String getServer();

    String getTokenSecret();

    /** The account's user id, which the app keeps as the account name. */
    default String getUserId() {
        return getAccount();
    }

    default String getAccountId() {
        return getAccount();
    }

    default String getCountry() {
        return getCountryCode();
    }

    /** The server region the account belongs to. */
    default String getRegion() {
        return getServer();
    }
}
