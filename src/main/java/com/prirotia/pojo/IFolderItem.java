/*
 * Lets database items carry a ';'-separated folder path and turns that path into list text. The
 * static helpers gather distinct folders, list the next level under a filter, and build labels for
 * the back row and for folder rows. All of them treat a folder as under a filter only when the
 * filter is empty, ends in ';', or is followed by ';' in the folder, so "ab" never counts as
 * inside "a".
 */
package com.prirotia.pojo;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.prirotia.holyrics.model.pojo.HighlightStringModel;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base para representar um item do banco de dados que possui um 'folder' para
 * melhor organização.
 */
public interface IFolderItem {

    public static final String FOLDER_SEPARATOR = ";";
    public static final char FOLDER_SEPARATOR_CHAR = ';';

    public String getFolder();

    public IFolderItem setFolder(String folder);

    public default boolean folderItemIsRoot() {
        return StrUtils.isNullOrBlankOrEmptyFast(getFolder());
    }

    public default CharSequence toStringCellRenderer(String content, FolderItemFilter folderFilter, HighlightStringModel customRenderer) {
        String filter = folderFilter.getFolder();
        String folder = getFolder();

        CharSequence prefix = null;

        // Prefix only for items strictly below the filter. Example: filter "a" and folder "a;b;c"
        // leave ";b;c", which is trimmed to "b;c" and shown in gray as "b/c/" before the content.
        if (folder.startsWith(filter) && !folder.equals(filter)
                && (filter.isEmpty() || filter.endsWith(FOLDER_SEPARATOR) || folder.charAt(filter.length()) == FOLDER_SEPARATOR_CHAR)) {
            prefix = Html.fromHtml(FormatUtils.toGray(StrUtils.trim(folder.substring(filter.length()), ';').replace(';', '/') + "/"));
        }

        CharSequence cs = customRenderer != null
                ? customRenderer.apply(content)
                : new SpannableString(content);

        // A blank prefix would add nothing, so the content is returned alone.
        return prefix != null && prefix.length() > 0 ? TextUtils.concat(prefix, cs) : cs;
    }

    public static String fixFolderValue(String folder) {
        // Splits on ';' and removes blank segments, then joins again. Example: "a;;b" becomes [a,
        // "", b], then [a, b], then "a;b".
        List<String> folders = ArrayUtils.list(StrUtils.trim(StrUtils.notNull(folder), ';').split(FOLDER_SEPARATOR));
        ArrayUtils.removeIf(folders, StringUtils::isNullEmptyOrOnlySpace);
        return StrUtils.join(';', folders);
    }

    /**
     * Returns each distinct non-empty folder string once, sorted case-insensitively. Null items
     * and null or empty folders are skipped.
     */
    public static List<String> extractAllFolders(Collection<? extends IFolderItem> list) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> folders = new ArrayList<>();
        for (IFolderItem item : list) {
            if (item == null) {
                continue;
            }
            String folder = item.getFolder();
            if (folder == null || folder.isEmpty()) {
                continue;
            }
            // Linear contains keeps the first occurrence only, so duplicates cost a scan of the
            // list.
            if (!folders.contains(folder)) {
                folders.add(folder);
            }
        }

        Collections.sort(folders, String::compareToIgnoreCase);

        return folders;
    }

    /**
     * Lists the distinct first levels directly below the filter, in the order first seen.
     */
    public static List<String> filterOnlySubfolder(Collection<String> folders, String filter) {
        if (folders == null || folders.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> onlySubfolder = new ArrayList<>();
        for (String folder : folders) {
            // Skips folders outside the filter, including ones that share only a text prefix.
            // Example: with filter "a", the folder "ab" fails because the character after "a" is
            // 'b', not ';'.
            if (folder == null || !folder.startsWith(filter)
                    || (!filter.isEmpty() && !filter.endsWith(FOLDER_SEPARATOR) && folder.length() > filter.length()
                    && folder.charAt(filter.length()) != FOLDER_SEPARATOR_CHAR)) {
                continue;
            }
            String subfolder = StrUtils.trim(folder.substring(filter.length()), ';');

            // Keeps only the next level. Example: filter "a" and folder "a;b;c" give "b". A folder
            // equal to the filter yields an empty level and is skipped.
            String item = ArrayUtils.first(subfolder.split(FOLDER_SEPARATOR));
            if (item == null || item.isEmpty()) {
                continue;
            }
            if (!onlySubfolder.contains(item)) {
                onlySubfolder.add(item);
            }
        }

        return onlySubfolder;
    }

    /**
     * Builds the back row label from the current filter. Example: "a;b;c" splits at its last ';'
     * into ".../a/b/" and "c". With no separator the label is ".../" followed by the whole folder.
     */
    public static Spanned toStringCellRendererBackItem(FolderItemFilter filter, boolean hasSubfolders) {
        String folder = filter.getFolder();
        String folderLabel = "";
        int lastSeparatorChar = folder.lastIndexOf(FOLDER_SEPARATOR_CHAR);
        if (lastSeparatorChar >= 0) {
            folderLabel = ".../" + folder.substring(0, lastSeparatorChar + 1);
            folderLabel = folderLabel.replace(FOLDER_SEPARATOR_CHAR, '/');
            folder = folder.substring(lastSeparatorChar + 1);
        } else {
            folderLabel = ".../";
        }
        if (!hasSubfolders) {
            return new SpannableString(folderLabel + folder);
        }
        // The gray styling is applied through HTML, and only when subfolders exist.
        return Html.fromHtml(FormatUtils.toGray(folderLabel) + folder);
    }

    public static Spanned toStringCellRendererFolderItem(String value, boolean hasSubfolders) {
        if (value.isEmpty()) {
            // An empty name becomes a single space so the row still has text to draw.
            return hasSubfolders ? Html.fromHtml("&nbsp;") : new SpannableString(" ");
        }
        if (!hasSubfolders) {
            return new SpannableString(value);
        }
        return new SpannableString(value);
    }
}
