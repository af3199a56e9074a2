/*
 * Wraps a map from each pack folder to the sizes of its stickers.
 */
package com.zenretia.snapon.model;

import java.util.HashMap;
import java.util.List;

/**
 * Saved sticker sizes, by pack folder.
 */
public class StickerMap {
    private final HashMap<String, List<StickerWithSize>> stickers;

    /**
     * The map is held and returned by reference, so callers change this map itself.
     */
    public StickerMap(HashMap<String, List<StickerWithSize>> stickers) {
        this.stickers = stickers;
    }

    public HashMap<String, List<StickerWithSize>> getStickers() {
        return stickers;
    }
}
