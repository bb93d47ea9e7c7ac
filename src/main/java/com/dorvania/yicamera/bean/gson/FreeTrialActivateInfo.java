/*
 * Plain holder of a free trial activation's order type, code, status and time range.
 */
package com.dorvania.yicamera.bean.gson;

public class FreeTrialActivateInfo {

    public int orderType;
    public int orderCode;
    public long endTime;
    public long startTime;
    public int status;

}
