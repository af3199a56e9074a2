/*
 * Mutable bean describing one pack on disk, filled through setters; every field stays null until
 * it is set.
 */
package com.zenretia.snapon.model;

import java.util.List;

/**
 * A sticker pack on disk: its group, its image paths and its two keyboard icons.
 */
public class ImagePack {
    /**
     * The same kind of id that PreferenceStore keeps for the pack downloaded last.
     */
    private String groupingID;
    private List<String> imageFilePaths;
    private String previewImagePath;
    /**
     * The icon used when the pack is selected; previewImagePath holds the other one.
     */
    private String selectedPreviewImagePath;

    public String getGroupingID() {
        return groupingID;
    }

    public void setGroupingID(String groupingID) {
        this.groupingID = groupingID;
    }

    public List<String> getImageFilePaths() {
        return imageFilePaths;
    }

    /**
     * Stores the list given without copying it, so later changes made by the caller show through
     * here.
     */
    public void setImageFilePaths(List<String> imageFilePaths) {
        this.imageFilePaths = imageFilePaths;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public String getSelectedPreviewImagePath() {
        return selectedPreviewImagePath;
    }

    public void setSelectedPreviewImagePath(String selectedPreviewImagePath) {
        this.selectedPreviewImagePath = selectedPreviewImagePath;
    }
}
