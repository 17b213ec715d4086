package com.evdarix.mlks.core.ui.ads;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The row of a native ad in a kiosk list.
 */
public class KSNativeAdViewHolder extends RecyclerView.ViewHolder
{
    public KSNativeAdViewHolder(@NonNull View view)
    {
        super(view);
    }

    public View getView()
    {
        return itemView;
    }
}
