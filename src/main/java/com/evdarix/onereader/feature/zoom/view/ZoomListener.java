/*
 * Declares a callback that reports zoom level, offset percentages, a full-zoom flag, a box item
 * and a boxed duration, plus a shared Default singleton.
 */
package com.evdarix.onereader.feature.zoom.view;

import evdarix.onereader.BoxItem;

public interface ZoomListener {

    void onZoomChanged(float zoom, float offsetPercentX, float offsetPercentY, boolean isFullZoom, BoxItem boxItem, Float zoomDuration);

    final class Default {
        public static final Default instance = new Default();
    }

    Default DEFAULT = Default.instance;
}
