/*
 * Value holder for a bundled free sticker: its file name, the pack it promotes, and a date.
 */
package com.zenretia.snapon.model;

import java.util.Date;

/**
 * A bundled free sticker and the pack it advertises.
 */
public class FreeImage {
    private String fileName;
    private String packName;
    private Date date;

    /**
     * The fields are set only here; there are no setters.
     */
    public FreeImage(String fileName, String packName, Date date) {
        this.fileName = fileName;
        this.packName = packName;
        this.date = date;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPackName() {
        return packName;
    }
}
