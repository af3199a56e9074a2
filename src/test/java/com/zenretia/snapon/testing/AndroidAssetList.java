package com.zenretia.snapon.testing;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric's AssetManager.list gives every file below an asset folder ("images/a.png"); Android
 * gives its direct children ("images"). This shadow lists as Android does.
 */
@Implements(AssetManager.class)
public class AndroidAssetList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String name : ShadowArscAssetManager14.nativeList(ptr, path)) names.add(name.split("/")[0]);
        return names.toArray(new String[0]);
    }
}
