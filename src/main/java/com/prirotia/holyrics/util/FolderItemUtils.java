package com.prirotia.holyrics.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.pojo.IFolderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder rows of the slides list. They are Slides with a reserved id prefix, like Slides.BLANK;
 * the "back" row counts as a folder row too.
 */
public class FolderItemUtils {

    private static final String ID_PREFIX = "folder-item-4f0c2a61";
    private static final String ID_FOLDER = ID_PREFIX + ":";
    private static final String ID_BACK = ID_PREFIX + "#back";
    private static final Object LOCK = new Object();
    private static List<String> FOLDERS_SLIDES = new ArrayList<>();

    /**
     * Keeps the folders of the slide list downloaded from the PC.
     */
    public static void setupDatabase(List<Slides> all) {
        List<String> folders = IFolderItem.extractAllFolders(all);
        synchronized (LOCK) {
            FOLDERS_SLIDES = folders;
        }
    }

    /**
     * Distinct folders, sorted ignoring case; a copy.
     */
    public static List<String> getAllFoldersSlides() {
        synchronized (LOCK) {
            return new ArrayList<>(FOLDERS_SLIDES);
        }
    }

    public static Slides createFolderItemSlides(String subfolder) {
        return new Slides(ID_FOLDER + subfolder).setTitle(subfolder);
    }

    public static Slides createFolderItemBackSlides() {
        return new Slides(ID_BACK);
    }

    public static boolean isFolderItem(Slides slides) {
        return slides != null && slides.getID().startsWith(ID_PREFIX);
    }

    public static boolean isBackItem(Slides slides) {
        return slides != null && slides.getID().equals(ID_BACK);
    }

    public static Drawable getIconFolder(Context context) {
        return Img.load(context, R.drawable.ic_folder_24, StyleUI.getForeground());
    }

    /**
     * The same arrow HItem shows for its "back" row.
     */
    public static Drawable getIconBack(Context context) {
        return Img.load(context, MainActivity.DARK_THEME ? R.drawable.ic_arrow_back_white_16dp : R.drawable.ic_arrow_back_black_16dp);
    }
}
