/*
 * Pairs a preset number with a deleted flag and a file path, and orders records by preset number.
 */
package com.dorvania.yicamera.bean;

/**
 *  PresetRecord（预设记录）
 */
public class PresetRecord implements Comparable<PresetRecord> {
    public int preset;
    public boolean deleted;
    public String filePath;

    /**
     * Ascending by preset; a null argument makes this record compare as greater.
     */
    @Override
    public int compareTo(PresetRecord presetRecord) {
        if (presetRecord == null) {
            return 1;
        }
        if (presetRecord.preset > preset) {
            return -1;
        } else if(presetRecord.preset < preset) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "preset:" + preset + ", isDelete:" + deleted + ", filePath:" + filePath;
    }
}
