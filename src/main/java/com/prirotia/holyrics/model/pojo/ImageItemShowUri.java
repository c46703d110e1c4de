/*
 * Image entry for a content Uri. It is shown by reading the whole image as base64 and sending it
 * inline instead of a path, and its preview loads through ImageCache.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.enums.AdjustType;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.ImageCache;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.webservice.ImageFileWSUtils;

public class ImageItemShowUri implements ImageItemShow {
    
    public final String name;
    public final Uri uri;

    public ImageItemShowUri(final Context context, final Uri uri) {
        this.name = FileUtils.getFileName(context, uri);
        this.uri = uri;
    }
    
    @Override
    public String show(final Context context, final AdjustType adjustType) {
        final String base64 = ImageFileWSUtils.getBase64(context, uri);
        // An unreadable Uri gives a toast and an empty string, and nothing is shown.
        if (base64 == null) {
            PopUpFactory.toast(context, R.string.msg_item_not_found);
            return "";
        }
        // Inline payload is the marker "bytes64;" followed by the data; the same string is
        // returned so callers hold what was sent.
        final String param = "bytes64;" + base64;
        ImageFileWSUtils.show(
                context,
                param,
                0,
                adjustType);
        return param;
    }

    @Override
    public void setupImagePreview(final Context context, final ImageView imageView) {
        // ImageCache loads the Uri into the view itself.
        ImageCache.get(context, uri, imageView);
    }
    
    @Override
    public String getName() {
        return name;
    }

}
