/*
 * Holds the string names used for screenshot, download, delete, full-screen click and setting
 * click actions, as static fields that are not final.
 */
package com.syvolin.cloud.constants;

public class ActionNames {

    //截图
    public static String screenshot = "screenshot";
    //下载
    public static String download = "download";
    //删除
    public static String delete = "delete";
    //点击全屏
    public static String fullscreenClick = "CloudVideo_fullscreen_click";
    //点击设置
    public static String settingClick = "Cloud_setting_click";
}
