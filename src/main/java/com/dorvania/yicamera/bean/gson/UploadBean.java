package com.dorvania.yicamera.bean.gson;

/**
 * The server's answer to an upload request (mapped by Gson): where to PUT the file, where it can
 * be downloaded afterwards, and the page that shares it.
 */
public class UploadBean {
    public String uploadUrl;
    public String downloadUrl;
    public String videoShareUrl;
}
