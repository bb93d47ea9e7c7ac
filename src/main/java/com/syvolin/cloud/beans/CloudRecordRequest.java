/*
 * Takes a device id, token, time and status, plus a key flag that the four-argument constructor
 * passes as false.
 */
package com.syvolin.cloud.beans;

public class CloudRecordRequest {
    public CloudRecordRequest(String did, String token, Long time, boolean status) {
        this(did, token, time, status,false);
    }

    public CloudRecordRequest(String did, String token, Long time, boolean status, boolean key) {
    }
}
