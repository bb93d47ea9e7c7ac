package com.dorvania.yicamera.bean.upgrade;

/**
 * The firmware image picked out of an unpacked update package: its path and size in bytes.
 */
public class FirmwareFileInfo {
    private String filePath;
    private long fileSize;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
