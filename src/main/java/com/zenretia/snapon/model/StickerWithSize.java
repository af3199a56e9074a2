package com.zenretia.snapon.model;

/**
 * A sticker's file name and the scale it was last shared at.
 */
public class StickerWithSize {
    private final String stickerName;
    private float coefficient;

    public StickerWithSize(String stickerName, float coefficient) {
        this.stickerName = stickerName;
        this.coefficient = coefficient;
    }

    public String getStickerName() {
        return stickerName;
    }

    public float getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(float coefficient) {
        this.coefficient = coefficient;
    }
}
