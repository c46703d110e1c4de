/*
 * Holds the string fields of a favorite, or of a folder node whose children sit in subitems; the
 * constructor and the setters pass every string through StrUtils.notNull. Folder placement is kept
 * as one delimited string and is split each time getFolders is called. getImageAsDrawable and
 * toStringHTML build the icon and the HTML label from the stored fields through FavoriteUtils and
 * FormatUtils.
 */
package com.prirotia.holyrics.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prirotia.holyrics.util.FavoriteUtils;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.pojo.IFolderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A favorite from the PC, or a folder node holding favorites (type "folder").
 */
public class FavoriteItem {

    /**
     * Fields start as empty strings, so an item made with the no-argument constructor returns ""
     * from its getters until a setter runs.
     */
    private String name = "";
    private String actionName = "";
    private String id = "";
    private String idV2 = "";
    private String file = "";
    private String type = "";
    private String image = "";
    private String imageTint = "";
    /**
     * Folder path, with IFolderItem.FOLDER_SEPARATOR between the parts, e.g. "a;b".
     */
    private String folders = "";
    /**
     * Final and handed out as is by getSubitems, so a caller's changes to that list change this
     * item; addSubitem appends without checking for duplicates.
     */
    private final List<FavoriteItem> subitems = new ArrayList<>();

    public FavoriteItem() {
    }

    public FavoriteItem(String name, String actionName, String id, String idV2, String file, String type, String image, String imageTint, String folders) {
        this.name = StrUtils.notNull(name);
        this.actionName = StrUtils.notNull(actionName);
        this.id = StrUtils.notNull(id);
        this.idV2 = StrUtils.notNull(idV2);
        this.file = StrUtils.notNull(file);
        this.type = StrUtils.notNull(type);
        this.image = StrUtils.notNull(image);
        this.imageTint = StrUtils.notNull(imageTint);
        this.folders = StrUtils.notNull(folders);
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public FavoriteItem setName(String name) {
        this.name = StrUtils.notNull(name);
        return this;
    }

    public String getType() {
        return type;
    }

    public FavoriteItem setType(String type) {
        this.type = StrUtils.notNull(type);
        return this;
    }

    /**
     * image is a Base64 PNG.
     */
    public FavoriteItem setImage(String image) {
        this.image = StrUtils.notNull(image);
        return this;
    }

    public String getId() {
        return id;
    }

    public String getIdV2() {
        return idV2;
    }

    public String getFile() {
        return file;
    }

    /**
     * The non-blank parts of the folder path; empty when the favorite is at the top level.
     */
    public String[] getFolders() {
        List<String> list = new ArrayList<>();
        // split treats the separator as a regular expression and drops trailing empty parts; "a;
        // ;b" yields "a", " ", "b" and the blank " " is skipped, while "" yields one empty part
        // and so an empty array.
        for (String s : folders.split(IFolderItem.FOLDER_SEPARATOR)) {
            if (!s.trim().isEmpty()) {
                // Parts are kept untrimmed; only the blank check trims.
                list.add(s);
            }
        }
        return list.toArray(new String[0]);
    }

    public List<FavoriteItem> getSubitems() {
        return subitems;
    }

    public FavoriteItem addSubitem(FavoriteItem item) {
        subitems.add(item);
        return this;
    }

    public Drawable getImageAsDrawable(Context context) {
        return FavoriteUtils.getIcon(context, image, type, file, imageTint);
    }

    public String toStringHTML(boolean isTheme) {
        return FormatUtils.hitemPathLightParent(name, type, isTheme);
    }
}
