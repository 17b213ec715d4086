package com.evdarix.mlks.core.ui.ads;

import androidx.annotation.Nullable;

/**
 * A native ad cell of a kiosk list: loaded once for its targeting, recycled with its row.
 */
public interface KSINativeAdView
{
    boolean isLoaded();

    void load(@Nullable String adUnit, @Nullable String targeting);

    void recycle();
}
