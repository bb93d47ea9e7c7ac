/*
 * Pairs a preset number with a display name, and turns an array of preset values into a list of
 * presets, skipping entries equal to zero. A preset built from its number alone gets the name
 * "云台预置点" followed by that number.
 */
package com.syvolin.camera.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 云台预置点数据模型。
 */
public class PTZPreset {

    private String name;
    private int preset;

    /**
     * 构造一个名字为“云台预置点N”预设对象
     *
     * @param preset 预置点的值
     */
    public PTZPreset(int preset) {
        this(preset, "云台预置点" + preset);
    }

    /**
     * 构造一个预设对象
     *
     * @param preset 预置点的值
     * @param name   预置点的名字
     */
    public PTZPreset(int preset, String name) {
        this.preset = preset;
        this.name = name;
    }

    /**
     * 将数组内的非零预设值转为对象列表。
     *
     * @param presetArray 预置点数组
     * @return 预设对象列表
     */
    public static List<PTZPreset> parsePresets(Integer[] presetArray) {
        List<PTZPreset> sets = new ArrayList<PTZPreset>();
        // The list keeps array order, so {0, 3, 0, 7} gives presets 3 and 7. A null element throws
        // NullPointerException when it is unboxed for the zero test, and an empty array gives an
        // empty list.
        for (int i = 0; i < presetArray.length; i++) {
            if (0 != presetArray[i]) {
                sets.add(new PTZPreset(presetArray[i]));
            }
        }
        return sets;
    }

    public String getName() {
        return name;
    }

    public int getPreset() {
        return preset;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    @Override
    public String toString() {
        return name;
    }
}
