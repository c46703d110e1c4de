/*
 * Image entry for a file path: display sends the path itself to ImageFileWSUtils, while the
 * preview comes from a base64 string that Img decodes.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.widget.ImageView;

import com.prirotia.holyrics.model.enums.AdjustType;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.webservice.ImageFileWSUtils;

import java.io.Serializable;

public class ImageItemShowFile implements ImageItemShow, Serializable {

    private static final long serialVersionUID = 1L;
    
    public final String file;
    public final String preview;
    public final String name;

    public ImageItemShowFile(final String file, final String preview) {
        this.file = file;
        this.preview = preview;
        // Display name derived from the path by FileUtils.extractName.
        this.name = FileUtils.extractName(file);
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Returns the same path it sent, so callers hold the value used for display.
     */
    @Override
    public String show(final Context context, final AdjustType adjustType) {
        ImageFileWSUtils.show(context, file, adjustType);
        return file;
    }

    @Override
    public void setupImagePreview(final Context context, final ImageView imageView) {
        // preview must hold base64 image data for Img.decodeFrom64.
        imageView.setImageDrawable(Img.decodeFrom64(context, preview));
    }
    
}
