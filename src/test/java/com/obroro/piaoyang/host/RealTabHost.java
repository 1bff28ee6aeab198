package com.obroro.piaoyang.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and never adds their indicators to the
 * TabWidget; this empty shadow lets Android's TabHost run as on a device (robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Likewise for the tab specs, whose indicators the real TabHost needs.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
