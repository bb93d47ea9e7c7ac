/*
 * Holds one preset's index, deletion flag and file path, and orders presets by index.
 */
package com.syvolin.devicefunction.directionctrl;

public class PresetItem implements Comparable<PresetItem> {
    public int presetIndex;
    public boolean isDelete;
    public String filePath;
    @Override
    public int compareTo(PresetItem another) {
        if (another == null)
            return 1;
        if (another.presetIndex > presetIndex) {
            return -1;
        } else if (another.presetIndex < presetIndex) {
            return 1;
        } else {
            return 0;
        }
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces text such as "preset:3, isDelete:false, filePath:null".
        builder.append("preset:").append(this.presetIndex).append(", isDelete:").append(this.isDelete).append(", filePath:").append(this.filePath);
        return builder.toString();
    }
}
