package com.dorvania.yicamera.bean;

/**
 * The server's answer to a bind-key check: ret is the bind state, checkAfter the seconds to wait
 * before asking again, and uid / bindDid the device that was bound.
 */
public class BindKeyInfo {
    public int checkAfter;
    public int ret;
    public String uid;
    public String bindDid;

    @Override
    public String toString() {
        return "BindKeyInfo{checkAfter=" + checkAfter + ", ret=" + ret + ", uid='" + uid + "', bindDid='" + bindDid + "'}";
    }
}
