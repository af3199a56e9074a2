/*
 * Immutable pair of two query results, packs and their download rows, handed over together.
 */
package com.zenretia.snapon.model;

import com.parse.ParseObject;

import java.util.List;

/**
 * Packs and their download rows, fetched together.
 */
public class ParseBundle {
    private final List<ParseObject> packsList;
    private final List<ParseObject> downloadsList;

    /**
     * The lists are kept by reference, not copied; final only fixes which lists are held.
     */
    public ParseBundle(List<ParseObject> packsList, List<ParseObject> downloadsList) {
        this.packsList = packsList;
        this.downloadsList = downloadsList;
    }

    public List<ParseObject> getPacksList() {
        return packsList;
    }

    public List<ParseObject> getDownloadsList() {
        return downloadsList;
    }
}
