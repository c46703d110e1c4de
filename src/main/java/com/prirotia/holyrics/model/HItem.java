/*
 * Holds an immutable browser entry: type, display name, normalized name for sorting, path,
 * directory flag and base64 thumbnail. Natural order puts directories before files, then sorts by
 * normalized name. getThumb64 picks the icon: a themed back arrow for the parent-link entry, a
 * composed folder image for image directories, or otherwise the decoded thumbnail, tinted for
 * audio entries and for video-type entries that are not video files.
 */
package com.prirotia.holyrics.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.EnumHItemType;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.HItemUtils;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.UtilsUI;

public class HItem implements Comparable<HItem> {

    public final EnumHItemType type;
    public final String name;
    public final String nameNormalized;
    public final String path;
    public final boolean dir;
    public final String image64;

    public HItem(EnumHItemType type, String name, String nameNormalized, String path, boolean dir, String image64) {
        this.type = type;
        this.name = name;
        this.nameNormalized = nameNormalized;
        this.path = path;
        this.dir = dir;
        this.image64 = image64;
    }

    @Override
    public int compareTo(HItem o) {
        if (this.dir == o.dir) {
            return this.nameNormalized.compareTo(o.nameNormalized);
        }
        return this.dir ? -1 : 1;
    }

    @Override
    public String toString() {
        return name;
    }

    public Drawable getThumb64(Context context) {
        if (isPrefixItem()) {
            try {
                // If the arrow cannot be loaded, control falls through to the normal thumbnail
                // logic below.
                return Img.load(context, MainActivity.DARK_THEME ? R.drawable.ic_arrow_back_white_16dp : R.drawable.ic_arrow_back_black_16dp);
            } catch (Exception e) {
            }
        }
        if (dir && type.isImage()) {
            return HItemUtils.createImageFolder(context, image64);
        }
        Drawable drawable = Img.decodeFrom64(context, image64);
        // Audio items, and video-type items whose path is not a video file, get the primary text
        // color so the icon follows the theme.
        if (type.isAudio() || (type.isVideo() && !FileUtils.isVideo(path))) {
            return Img.tint(drawable, UtilsUI.getColor(context, R.attr.colorPrimaryText));
        }
        return drawable;
    }

    /**
     * Detects the parent-link entry by two tests: the name starts with "...\" and the thumbnail
     * equals the fixed embedded image. Any exception, such as from a null name or thumbnail,
     * yields false.
     */
    public boolean isPrefixItem() {
        boolean ret = false;
        try {
            if (name.startsWith("...\\")
                    && image64.equals("iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAABe0lEQVR42u3Xu0oDQRTG8cR4qSVLsqLRSm20thB9DdHKQkElVQTB24soREG84AsIPoZFSBVLDWiCVmri5T/wCWG1yCYys8Ie+EFImo+ZM2cmiURcccX1o1JIw9Nnp9WLEaxgDTl952xlTJh11PCEZa2W9UrCRx51fOINh5hwESiDAu7xoTCXCmO9j8zKbKOCdzzjHJPotx1mEFsooYlHXGDaRTP7CnOjLariBLPqKasNnNE2lRTmDseYt90zKa1MQT3TVCMfKUyPi6GXVwjTwK+4woJ+G+6QmVUDnQ69uo62mTUPOMMedrqwiNEwgdK6DmoK8teuteX/N1A7W7bbhaWwW9ZOU+e6aGovbFMHj/1m4NgXMWf72LcOxqxORxkNDcaiprSTUN9Xx76mdUMrZab1jO2ro7WGFKrccrmeYsrlS9HX9t0Gnh/mLdTnKlRWjV4NPNDGXT30k9q+4BP2wNUT9rfh+aLp7kXhb9AqNjDmsrkj+UcxrrgiV18nUJfgXZdbYgAAAABJRU5ErkJggg==")) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
