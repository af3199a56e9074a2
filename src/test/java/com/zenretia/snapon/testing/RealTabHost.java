package com.zenretia.snapon.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Puts Robolectric's own TabHost shadow, which fakes tab switching, aside so that the framework's
 * TabHost runs as it does on a device (registered in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for TabHost.TabSpec. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
