package com.zenretia.snapon.model;

import java.io.File;

/**
 * A sticker file with the brand (pack folder) and pack it belongs to.
 */
public class ImageFile {
    private final String brand;
    private final String packId;
    private final File file;

    public ImageFile(String brand, String packId, File file) {
        this.brand = brand;
        this.packId = packId;
        this.file = file;
    }

    public String getBrand() {
        return brand;
    }

    public String getPackId() {
        return packId;
    }

    public File getFile() {
        return file;
    }
}
