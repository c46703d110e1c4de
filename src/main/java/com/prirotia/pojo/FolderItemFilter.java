/*
 * Holds the folder path a list is filtered by, written as ';'-separated levels. Setters return
 * this so calls can be chained. addFolder goes one level deeper and folderAbove one level up.
 */
package com.prirotia.pojo;

import com.prirotia.holyrics.util.StrUtils;

import java.util.Arrays;

public class FolderItemFilter {

    private String folder = "";

    public FolderItemFilter() {
    }

    @Override
    public String toString() {
        return StrUtils.notNull(folder);
    }

    public String getFolder() {
        return StrUtils.notNull(folder);
    }

    public FolderItemFilter setFolder(String folder) {
        this.folder = StrUtils.trim(StrUtils.notNull(folder), ';');
        return this;
    }

    public FolderItemFilter addFolder(String folder) {
        // Appends one level. Example: current "a" plus "b" gives "a;b".
        return setFolder(StrUtils.trim(getFolder(), ';') + ";" + StrUtils.trim(StrUtils.notNull(folder), ';'));
    }

    public FolderItemFilter folderAbove() {
        String folder = getFolder();
        if (folder.isEmpty()) {
            return this;
        }
        String[] folders = folder.split(";");
        if (folders.length <= 1) {
            return setFolder("");
        }
        // Drops the last level. Example: "a;b;c" splits into three parts, the first two are kept,
        // and the result is "a;b". A single level becomes empty.
        return setFolder(StrUtils.join(';', Arrays.copyOf(folders, folders.length - 1)));
    }

    public boolean isEmpty() {
        return getFolder().isEmpty();
    }
}
