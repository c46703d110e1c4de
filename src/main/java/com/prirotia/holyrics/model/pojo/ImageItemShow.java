/*
 * Contract for an image entry that can be sent for display with an AdjustType, previewed in an
 * ImageView and named.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.widget.ImageView;

import com.prirotia.holyrics.model.enums.AdjustType;

public interface ImageItemShow {

    public String show(final Context context, final AdjustType adjustType);

    public void setupImagePreview(final Context context, final ImageView imageView);
    
    public String getName();
}
