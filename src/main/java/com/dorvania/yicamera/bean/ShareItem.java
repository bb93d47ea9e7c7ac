package com.dorvania.yicamera.bean;

/**
 * One share target of the share grid: the label shown under it and its logo.
 */
public class ShareItem {
    private final String label;
    private final int logoRes;

    public ShareItem(String label, int logoRes) {
        this.label = label;
        this.logoRes = logoRes;
    }

    public String getLabel() {
        return label;
    }

    public int getLogoRes() {
        return logoRes;
    }

    @Override
    public String toString() {
        return "ShareItem{label='" + label + "', logoRes=" + logoRes + "}";
    }
}
