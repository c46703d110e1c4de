/*
 * Turns a web service response whose fields are newline-separated parallel columns into a tree of
 * FavoriteItem objects, then runs the action that matches a chosen item's type string.
 * extractItems builds the tree, using a map keyed by folder path so that items sharing a path end
 * up under the same synthetic "folder" node. action switches on the type, and a folder opens a
 * chooser whose selection calls action again, so the user walks the tree one level per chooser.
 * The per-type helpers pass the item's id, file or name on to HItemUtils, and getIcon uses
 * checkApplyTint to decide whether a decoded icon is recolored to the theme's primary text color.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.custommessage.CustomMessageUtils;
import com.prirotia.holyrics.model.FavoriteItem;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.Pack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteUtils {

    /**
     * Index i across all the column arrays describes one favorite. A blank "ids" field gives an
     * empty list, and any exception is swallowed, returning whatever items were built before it.
     */
    public static List<FavoriteItem> extractItems(Pack response) {
        List<FavoriteItem> items = new ArrayList<>();
        try {
            String ids = response.getString("ids", "");
            if (ids.trim().isEmpty()) {
                return items;
            }
            String[] arrIds = ids.split("\n");
            // The ids_v2, images_tint and folders columns are optional: they are read through
            // ArrayUtils.get with "" as default and are left out of the length minimum below, so a
            // short or missing column does not stop the loop.
            String[] arrIds2 = response.getString("ids_v2", "").split("\n");
            String[] arrNames = response.getString("names", "").split("\n");
            String[] arrActionNames = response.getString("action_names", "").split("\n");
            String[] arrFiles = response.getString("files", "").split("\n");
            String[] arrTypes = response.getString("types", "").split("\n");
            String[] arrImages = response.getString("images", "").split("\n");
            String[] arrImagesTint = response.getString("images_tint", "").split("\n");
            String[] arrFolders = response.getString("folders", "").split("\n");
            Map<String, FavoriteItem> folders = new HashMap<>();
            int[] arr = {
                arrNames.length,
                arrActionNames.length,
                arrIds.length,
                arrFiles.length,
                arrTypes.length,
                arrImages.length
            };
            // After sorting, arr[0] is the shortest of the six required columns, so no index runs
            // past any of them. For example, 5 names and 4 types build only 4 items. String.split
            // drops trailing empty strings, so a column ending in blank entries is shorter than
            // the line count suggests.
            Arrays.sort(arr);
            for (int i = 0, length = arr[0]; i < length; i++) {
                String fType = arrTypes[i];
                // System-action favorites are dropped entirely and never reach the list or any
                // folder.
                if (fType.startsWith("fav-system-action-")) {
                    continue;
                }
                FavoriteItem item = new FavoriteItem(
                        arrNames[i],
                        arrActionNames[i],
                        arrIds[i],
                        ArrayUtils.get(arrIds2, i, ""),
                        arrFiles[i],
                        fType,
                        arrImages[i],
                        ArrayUtils.get(arrImagesTint, i, ""),
                        ArrayUtils.get(arrFolders, i, "")
                );
                // The folder path runs outermost first: element 0 becomes a root-level folder and
                // the last element is the item's direct parent.
                String[] fol = item.getFolders();
                if (fol.length <= 0) {
                    items.add(item);
                } else {
                    FavoriteItem foldeItem = null;
                    // Walks every prefix of the path, joined with '\n' as the map key. For
                    // ["A","B"], key "A" creates a root folder and "A\nB" creates a folder inside
                    // it, and the item goes under "A\nB". A later item with ["A","C"] reuses "A"
                    // and adds "A\nC" beside "A\nB".
                    for (int j = 1; j <= fol.length; j++) {
                        String[] folder = Arrays.copyOfRange(fol, 0, j);
                        String key = StrUtils.join('\n', folder);
                        FavoriteItem fi = folders.get(key);
                        if (fi == null) {
                            fi = new FavoriteItem();
                            folders.put(key, fi);
                            fi.setName(folder[folder.length - 1]);
                            fi.setType("folder");
                            // Every synthetic folder gets this same embedded image string as its
                            // icon.
                            fi.setImage("iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAMAAADW3miqAAAABlBMVEUAAAAAAAClZ7nPAAAAAXRSTlMAQObYZgAAAAJJREFUeJxipJErAAAALUlEQVRjYBjKgBEBiFGDWxkZinCoYsQLBkwRntAZVTRiFNEz0eFVhcu1QwIAANQwAXl93yVkAAAAAElFTkSuQmCC");
                            if (foldeItem == null) {
                                items.add(fi);
                            } else {
                                foldeItem.addSubitem(fi);
                            }
                        }
                        // Moves down one level whether the folder was just created or already
                        // existed, so the next prefix attaches to it.
                        foldeItem = fi;
                    }
                    // Always non-null here because a non-empty path runs the loop at least once;
                    // the item itself is attached only to its deepest folder.
                    if (foldeItem != null) {
                        foldeItem.addSubitem(item);
                    }
                }
            }
        } catch (Exception e) {
        }
        return items;
    }

    /**
     * A null item does nothing. Labels are reported as unsupported, and custom messages are handed
     * to CustomMessageUtils.
     */
    public static void action(Context context, FavoriteItem item, NavigationView mainMenu) {
        if (item == null) {
            return;
        }
        switch (item.getType()) {
            case "fav-verse":
                actionVerse(context, item, mainMenu);
                break;
            case "fav-label":
                PopUpFactory.toast(context, R.string.msg_unsupported_action);
                break;
            case "fav-announcement":
                actionAnnouncement(context, item);
                break;
            case "fav-countdown":
                actionCountdown(context, item);
                break;
            case "fav-image":
                actionImage(context, item);
                break;
            case "fav-url":
                actionUrl(context, item, mainMenu);
                break;
            case "fav-file":
                actionFile(context, item);
                break;
            case "fav-video":
            case "fav-audio":
                actionMediaPlayer(context, item, mainMenu);
                break;
            case "fav-music":
                actionMusic(context, item);
                break;
            case "fav-playback":
                actionPlayback(context, item);
                break;
            case "fav-slides":
                actionSlides(context, item);
                break;
            case "folder":
                actionFolder(context, item, mainMenu);
                break;
            case "fav-custom-message":
                CustomMessageUtils.action(context, item);
                break;
            default:
                // Unknown types fall back to HItemUtils.actionDefault with the v2 id only when
                // AppAccess.minVerRequired(2, 18, 0) holds; otherwise the user sees the
                // unsupported-action toast.
                if (AppAccess.minVerRequired(2, 18, 0)) {
                    HItemUtils.actionDefault(context, item.getIdV2(), true);
                } else {
                    PopUpFactory.toast(context, R.string.msg_unsupported_action);
                }
        }
    }

    /**
     * An empty folder shows a toast instead of an empty chooser. The chooser is built on the UI
     * thread and shows each subitem's name and decoded icon. Picking an entry re-enters action, so
     * a subfolder opens a nested chooser.
     */
    private static void actionFolder(Context context, FavoriteItem item, NavigationView mainMenu) {
        final List<FavoriteItem> subitems = item.getSubitems();
        if (subitems.isEmpty()) {
            PopUpFactory.toast(context, R.string.msg_empty_list);
            return;
        }
        Utils.runOnUIThread(() -> {
            ListItemChooser chooser = new ListItemChooser(context, subitems);
            chooser.setRenderer((BiConsumer<TextView, FavoriteItem>) (TextView tv, FavoriteItem f) -> {
                tv.setText(f.getName());
            });
            chooser.setWithIcon(true);
            chooser.setRendererIcon((BiConsumer<ImageView, FavoriteItem>) (ImageView iv, FavoriteItem f) -> {
                iv.setImageDrawable(f.getImageAsDrawable(context));
            });
            chooser.setHideCancelButton(false);
            chooser.setConsumer((BiConsumer<Integer, FavoriteItem>) (Integer index, FavoriteItem f) -> {
                FavoriteUtils.action(context, f, mainMenu);
            });
            chooser.show();
        });
    }

    public static void actionMusic(Context context, FavoriteItem item) {
        HItemUtils.actionMusic(context, item.getId());
    }

    public static void actionImage(Context context, FavoriteItem item) {
        HItemUtils.actionImage(context, item.getFile());
    }

    public static void actionMediaPlayer(Context context, FavoriteItem item, NavigationView mainMenu) {
        HItemUtils.actionMediaPlayer(context, true, item.getFile(), mainMenu);
    }

    /**
     * Uses the same media-player action as audio and video, but passes the item's id where those
     * pass the file.
     */
    public static void actionUrl(Context context, FavoriteItem item, NavigationView mainMenu) {
        HItemUtils.actionMediaPlayer(context, true, item.getId(), mainMenu);
    }

    public static void actionAnnouncement(Context context, FavoriteItem item) {
        HItemUtils.actionAnnouncement(context, item.getId());
    }

    public static void actionVerse(final Context context, FavoriteItem item, NavigationView mainMenu) {
        HItemUtils.actionVerse(context, item.getId(), mainMenu);
    }

    public static void actionFile(final Context context, FavoriteItem item) {
        HItemUtils.actionFile(context, item.getId());
    }

    public static void actionCountdown(Context context, FavoriteItem item) {
        HItemUtils.actionCountdown(context, item.getId());
    }

    /**
     * Playback is looked up by the item's name rather than its id.
     */
    public static void actionPlayback(Context context, FavoriteItem item) {
        HItemUtils.actionPlayback(context, item.getName());
    }

    public static void actionSlides(Context context, FavoriteItem item) {
        HItemUtils.actionSlides(context, item.getId());
    }

    /**
     * Decodes the base64 image, then recolors it to the theme's colorPrimaryText only when
     * checkApplyTint says so.
     */
    public static Drawable getIcon(Context context, String img, String fType, String file, String tint) {
        Drawable d = Img.decodeFrom64(context, img);
        if (checkApplyTint(fType, file, tint)) {
            d = Img.tint(d, UtilsUI.getColor(context, R.attr.colorPrimaryText));
        }
        return d;
    }

    /**
     * An explicit tint of "true" or "false" (any case) overrides the type rules; any other value,
     * including "", falls through to the type list. Unlisted types get false. A "fav-video" item
     * is tinted only when its file's lowercase extension is not in Values.VIDEO_FILE_FILTER, so a
     * real video file keeps its own colors.
     */
    public static boolean checkApplyTint(String fType, String file, String tint) {
        if ("false".equalsIgnoreCase(tint)) {
            return false;
        }
        if ("true".equalsIgnoreCase(tint)) {
            return true;
        }
        switch (fType) {
            case "slide-label":
            case "fav-playback":
            case "fav-slides-item":
            case "folder":
            case "fav-url":
            case "fav-countdown":
            case "hitem-not-supported":
            case "fav-not-supported":
            case "fav-audio":
            case "fav-label":
            case "fav-verse":
            case "receptive":
            case "fav-countdown-cp":
            case "fav-freeze":
            case "fav-slides":
                return true;
            case "fav-video":
                return !FileUtils.isVideo(file);
        }
        return false;
    }
}
