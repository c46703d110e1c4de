/*
 * Carries out the action behind a favorite or media item on the remote server, and offers a few
 * helpers for filtering, link checks and folder icons. actionMedia reads the item's type string
 * and routes to one action method. Most actions send a request through WebServiceUtils with an
 * anonymous SendParam, which supplies the context, the request pack, the password type, a timeout
 * and a response handler. Each SendParam's repeat calls the same action again with the same
 * arguments. The verse action instead runs a blocking call on an AsyncTask and maps its outcome to
 * navigation, a retry prompt or a password prompt.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.fragment.AnnouncementListFragment;
import com.prirotia.holyrics.fragment.RemoteControlBibleFragment;
import com.prirotia.holyrics.model.HItem;
import com.prirotia.holyrics.model.HItemMedia;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.model.pojo.ImageItemShowFile;
import com.prirotia.holyrics.model.pojo.StringFilter;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.util.geom.Rectangle;
import com.prirotia.holyrics.webservice.AnnouncementWSUtils;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.InvalidKeyException;
import com.prirotia.holyrics.webservice.MediaPlayerWSUtils;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.RemoteControlBibleWS;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.SendParamCountdownFavAction;
import com.prirotia.holyrics.webservice.SendParamFavAction;
import com.prirotia.holyrics.webservice.SendParamMediaPlaylistAction;
import com.prirotia.holyrics.webservice.SendParamOpenFile;
import com.prirotia.holyrics.webservice.SendParamPlayback;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class HItemUtils {

    /**
     * Synchronized on the class, so concurrent filter calls run one at a time. The input is copied
     * first, so the loop walks a snapshot and is not affected by later changes to the caller's
     * list. The result is a new list in the original order.
     */
    public static synchronized List<HItem> filter(List<HItem> hItemList, StringFilter stringFilter) {
        List<HItem> hItemListFiltered = new ArrayList<>();
        List<HItem> hItemListTmp = new ArrayList<>(hItemList);
        for (HItem hItem : hItemListTmp) {
            if (checkFilter(hItem, stringFilter)) {
                hItemListFiltered.add(hItem);
            }
        }
        return hItemListFiltered;
    }

    private static boolean checkFilter(HItem hItem, StringFilter stringFilter) {
        // An empty search prefix accepts every item. Otherwise the item's normalized name is
        // tested with the filter's own search.
        return stringFilter.getSearchStartsWith().isEmpty() ? true
                : stringSearch(hItem.nameNormalized, stringFilter);
    }

    private static boolean stringSearch(String source, StringFilter stringFilter) {
        return stringFilter == null ? true : stringFilter.search(source);
    }

    /**
     * Asks the server for a song by id, sending the media-control password inside the pack. On
     * success it opens the lyrics popup with the song read from the "music_json" field.
     */
    public static void actionMusic(final Context context, final String id) {
        WebServiceUtils.sendPackMedia(new SendParam() {

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Pack getPack() {
                return Pack.create(true)
                        .put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context))
                        .put("request", "getObject")
                        .put("get", "music")
                        .put("id", id);
            }

            @Override
            public void repeat() {
                actionMusic(context, id);
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CONTROL_MEDIA;
            }

            @Override
            public void response(Pack response) {
                try {
                    String json = response.getString("music_json", "null");
                    // A missing "music_json" field defaults to the literal text "null", so a
                    // missing field and an explicit null both lead to the not-found toast. Any
                    // exception while parsing or showing the song is swallowed.
                    if (json.equals("null")) {
                        Toast.makeText(context, R.string.msg_item_not_found, Toast.LENGTH_LONG).show();
                    } else {
                        PopUpFactory.lyricsAction(context, Values.fromJson(json, Music.class), false);
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void error(String msg) {
            }

            @Override
            public int getTimeOut() {
                return 4000;
            }
        });
    }

    /**
     * Unlike the media requests, this one goes through sendPack with the remote-control password
     * type and puts no password in the pack itself.
     */
    public static void actionSlides(final Context context, final String id) {
        WebServiceUtils.sendPack(new SendParam() {

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Pack getPack() {
                return Pack.create(true)
                        .put("request", "getSlides")
                        .put("id", id);
            }

            @Override
            public void repeat() {
                actionSlides(context, id);
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
            }

            @Override
            public void response(Pack response) {
                try {
                    String json = response.getString("slides", "null");
                    // Either the server's item_not_found flag or a missing "slides" field leads to
                    // the not-found toast.
                    if (response.getBoolean("item_not_found") || json.equals("null")) {
                        Toast.makeText(context, R.string.msg_item_not_found, Toast.LENGTH_LONG).show();
                    } else {
                        PopUpFactory.slidesAction(context, Values.fromJson(json, Slides.class));
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void error(String msg) {
            }

            @Override
            public int getTimeOut() {
                return 4000;
            }
        });
    }

    /**
     * Does nothing unless both the navigation view and the file are given. A file that
     * validateMedia rejects as a link is not sent. Otherwise the media is sent first, and then the
     * menu switches to the media player screen and marks it as selected.
     */
    public static void actionMediaPlayer(Context context, boolean playlist, String file, NavigationView navigationView) {
        if (navigationView != null && file != null) {
            if (validateMedia(context, file)) {
                MediaPlayerWSUtils.media(context, playlist, file);
                navigationView.getMenu().performIdentifierAction(R.id.nav_media_player, 0);
                navigationView.setCheckedItem(R.id.nav_media_player);
            }
        }
    }

    public static void actionImage(final Context context, final String file) {
        // Computed once, so getTimeOut can choose 4000 for a single image file and 16000 for
        // anything else.
        final boolean isFile = FileUtils.isImage(file);
        WebServiceUtils.sendPackMedia(new SendParam() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Pack getPack() {
                return Pack.create(true)
                        .put("request", "getObject")
                        .put("get", "image_file")
                        .put("id", file);
            }

            @Override
            public void repeat() {
                actionImage(context, file);
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CONTROL_MEDIA;
            }

            @Override
            public void response(Pack response) {
                String images = response.getString("images", "null");
                String items = response.getString("files", "null");
                // Splitting an empty string still gives one empty element, so a blank "files"
                // value is caught here and reported as an empty list.
                if (images.equals("null") || items.equals("null") || items.trim().isEmpty()) {
                    Toast.makeText(context, R.string.msg_empty_list, Toast.LENGTH_LONG).show();
                } else {
                    String[] baseImages = images.split("\n");
                    String[] baseFiles = items.split("\n");
                    List<ImageItemShowFile> list = new ArrayList<>();
                    // Images and files are paired by position, and any extra lines in the longer
                    // list are dropped; for example 3 image lines and 2 file lines give 2 items.
                    int size = Math.min(baseImages.length, baseFiles.length);
                    for (int i = 0; i < size; i++) {
                        list.add(new ImageItemShowFile(baseFiles[i], baseImages[i]));
                    }
                    PopUpFactory.showImage(context, list);
                }
            }

            @Override
            public int getTimeOut() {
                return isFile ? 4000 : 16000;
            }

            @Override
            public void error(String msg) {
            }
        });
    }

    public static void actionAnnouncement(final Context context, final String id) {
        // Asks the server to show the announcement found for this id. When the returned status is
        // true, it opens a dialog with a bold "presenting" title and the announcement's image.
        // Closing the dialog with its button or cancelling it both call actionExit, so every way
        // out of the dialog ends the presentation.
        final Consumer<AnnouncementListFragment.AnnouncementList> show = new Consumer<AnnouncementListFragment.AnnouncementList>() {
            @Override
            public void accept(final AnnouncementListFragment.AnnouncementList announcement) {
                AnnouncementWSUtils.show(new AnnouncementWSUtils.AnnouncementShowInterface() {
                    @Override
                    public Context getContext() {
                        return context;
                    }

                    @Override
                    public String getId() {
                        return id;
                    }

                    @Override
                    public void status(boolean status) {
                        if (status) {
                            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        AnnouncementWSUtils.actionExit(context);
                                    }
                                }
                            };
                            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    AnnouncementWSUtils.actionExit(context);
                                }
                            };
                            LayoutInflater inflater = LayoutInflater.from(context);
                            View content = inflater.inflate(R.layout.item_list_view_announcement, null, false);
                            TextView txtTitle = (TextView) content.findViewById(R.id.textView);
                            ImageView icon = (ImageView) content.findViewById(R.id.imageView);
                            txtTitle.setText(Html.fromHtml("<b>" + context.getString(R.string.word_presenting) + ":</b>" + "<br>" + announcement.title));
                            icon.setImageDrawable(announcement.getImage(context));
                            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                    .setView(content)
                                    .setPositiveButton(R.string.word_close, positiveListener)
                                    .setOnCancelListener(cancelListener);
                            builder.show();
                        }
                    }
                });
            }
        };
        // The cached announcement list is searched first; the first entry whose id matches is
        // shown, and the loop stops there.
        AnnouncementListFragment.consumerAnnouncementList(new Consumer<List<AnnouncementListFragment.AnnouncementList>>() {
            @Override
            public void accept(List<AnnouncementListFragment.AnnouncementList> values) {
                for (AnnouncementListFragment.AnnouncementList v : values) {
                    if (v.id.equals(id)) {
                        show.accept(v);
                        return;
                    }
                }
                // not in the cached list: download it again before giving up
                AnnouncementListFragment.downloadAnnouncementList(context, new Consumer<List<AnnouncementListFragment.AnnouncementList>>() {
                    @Override
                    public void accept(List<AnnouncementListFragment.AnnouncementList> values) {
                        for (AnnouncementListFragment.AnnouncementList v : values) {
                            if (v.id.equals(id)) {
                                show.accept(v);
                                return;
                            }
                        }
                        // The refreshed list also lacks the id, so the user is told the
                        // announcement is not on the PC.
                        Toast.makeText(context, R.string.msg_announcement_not_found_on_pc, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Returns quietly when the navigation view or the id is null. The id is turned into an int
     * array whose first three entries are passed to goTo together with a 0. The blocking network
     * call runs in doInBackground, and its outcome is reduced to a code that onPostExecute handles
     * on the main thread.
     */
    public static void actionVerse(final Context context, final String id, final NavigationView navMenu) {
        if (navMenu == null || id == null) {
            return;
        }
        final int[] verseId = BibleUtils.verseIdToInt(id);
        final PopUpWaitingDelay waitingDelay = new PopUpWaitingDelay(context);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    String response = RemoteControlBibleWS.getInstance(context).goTo(verseId[0], verseId[1], verseId[2], 0);
                    Utils.setIDAndCurrentVerse(context, response);
                    // Codes: 0 means success, 1 means the connection failed, 2 means the key was
                    // rejected.
                    return 0;
                } catch (ConnectionFailedException ex) {
                    return 1;
                } catch (InvalidKeyException ex) {
                    return 2;
                }
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                super.onPostExecute(resultCode);
                // The waiting popup is dismissed before any follow-up dialog or navigation,
                // whatever the result code.
                waitingDelay.dismiss();
                switch (resultCode) {
                    case 0:
                        // On success the bible screen's first-open state is consumed before the
                        // screen is opened and marked as selected.
                        RemoteControlBibleFragment.consumeFirstOpen();
                        navMenu.getMenu().performIdentifierAction(R.id.nav_remote_control_bible, 0);
                        navMenu.setCheckedItem(R.id.nav_remote_control_bible);
                        break;
                    case 1:
                        // Both retry paths call actionVerse again with the same arguments, which
                        // starts a new task and a new waiting popup.
                        WebServiceUtils.holyricsNotFound(context, new Runnable() {

                            @Override
                            public void run() {
                                actionVerse(context, id, navMenu);
                            }
                        });
                        break;
                    case 2:
                        WebServiceUtils.EnumPasswordType.BIBLE_REMOTE_CONTROL.askPassword(context, new Runnable() {

                            @Override
                            public void run() {
                                actionVerse(context, id, navMenu);
                            }
                        });
                        break;
                }
            }
        }.execute();
        // Shown after the task has started; onPostExecute dismisses it.
        waitingDelay.show();
    }

    public static void actionFile(final Context context, final String id) {
        new SendParamOpenFile(context, id).execute();
    }

    public static void actionCountdown(final Context context, final String id) {
        // When compareVersion(2, 13, 0) returns a positive value, the outdated-server message is
        // shown and nothing is sent.
        if (AppAccess.compareVersion(2, 13, 0) > 0) {
            HolyricsWS.outdatedWB(context, null);
        } else {
            // repeat goes back through actionCountdown, so a retry checks the version again.
            WebServiceUtils.sendPackMedia(new SendParamCountdownFavAction(context, id) {
                @Override
                public void repeat() {
                    actionCountdown(context, id);
                }
            });
        }
    }

    public static void actionPlayback(final Context context, final String id) {
        new SendParamPlayback(context, id).execute();
    }

    /**
     * execFavAction chooses between the favorite-action request and the media-playlist request.
     * Each repeat passes the same flag back, so a retry sends the same kind of request.
     */
    public static void actionDefault(final Context context, final String id_v2, boolean execFavAction) {
        WebServiceUtils.sendPackMedia(
                execFavAction ? new SendParamFavAction(context, id_v2) {
                    @Override
                    public void repeat() {
                        actionDefault(context, id_v2, true);
                    }
                }
                : new SendParamMediaPlaylistAction(context, id_v2) {
                    @Override
                    public void repeat() {
                        actionDefault(context, id_v2, false);
                    }
                }
        );
    }

    /**
     * A null item is ignored. For "fav-url" the address is taken from id, while audio and video
     * use file; all three open through actionMediaPlayer with playlist set to true.
     */
    public static void actionMedia(Context context, HItemMedia hItemMedia, NavigationView navMenu) {
        if (hItemMedia == null) {
            return;
        }
        switch (hItemMedia.type) {
            case "fav-slides":
                actionSlides(context, hItemMedia.id);
                break;
            case "fav-image":
                actionImage(context, hItemMedia.file);
                break;
            case "fav-music":
                actionMusic(context, hItemMedia.id);
                break;
            case "fav-url":
                actionMediaPlayer(context, true, hItemMedia.id, navMenu);
                break;
            case "fav-audio":
            case "fav-video":
                actionMediaPlayer(context, true, hItemMedia.file, navMenu);
                break;
            case "fav-countdown":
                // When minVerRequired(2, 18, 0) holds, countdowns go through the generic request
                // keyed by id_v2. Otherwise the older countdown request keyed by id is used.
                if (AppAccess.minVerRequired(2, 18, 0)) {
                    actionDefault(context, hItemMedia.id_v2, false);
                } else {
                    actionCountdown(context, hItemMedia.id);
                }
                break;
            case "fav-verse":
                actionVerse(context, hItemMedia.id, navMenu);
                break;
            case "fav-playback":
                // Playback items are identified by their name, not by their id.
                actionPlayback(context, hItemMedia.name);
                break;
            case "fav-announcement":
                actionAnnouncement(context, hItemMedia.id);
                break;
            case "fav-file":
                actionFile(context, hItemMedia.id);
                break;
            case "fav-label":
                PopUpFactory.toast(context, R.string.msg_unsupported_action);
                break;
            default:
                // Types not listed above get the generic id_v2 request under the same version
                // check as countdowns, and an unsupported-action toast otherwise.
                if (AppAccess.minVerRequired(2, 18, 0)) {
                    actionDefault(context, hItemMedia.id_v2, false);
                } else {
                    PopUpFactory.toast(context, R.string.msg_unsupported_action);
                }
                break;
        }
    }

    public static boolean isLink(String file) {
        String linkFile = file.toLowerCase();
        return linkFile.matches("^(https?|rtp|rtsp|mms):\\/\\/.*");
    }

    public static boolean isYoutube(String file) {
        String linkFile = file.toLowerCase();
        return (linkFile.contains("http://") || linkFile.contains("https://"))
                && (linkFile.contains("youtube") || linkFile.contains("youtu.be"));
    }

    public static boolean validateMedia(Context context, String file) {
        // Any link is refused with a message, and plain file paths are accepted.
        if (isLink(file)) {
            PopUpFactory.msg(context, R.string.msg_for_security_link_not_allowed);
            return false;
        }
        return true;
    }

    /**
     * Decodes a base64 thumbnail and draws it in front of stacked gray cards to form a folder
     * icon. Any failure, such as bad base64 or a bitmap that cannot be decoded (its getHeight call
     * then throws), falls back to Img.decodeFrom64 on the same input.
     */
    public static Drawable createImageFolder(Context context, String encode) {
        try {
            byte[] thumb = Utils.base64ToBytes(encode);
            Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            int border;
            // Thumbnails shorter than 27 pixels get a 4-pixel offset, and larger ones get 6.
            if (bitmap.getHeight() < 27) {
                border = 4;
            } else {
                border = 6;
            }
            Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth() + border, bitmap.getHeight() + border, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmOverlay);
            Paint paint = new Paint();
            // The canvas is the thumbnail size plus the offset on both axes. The rectangle's size
            // stays at the thumbnail size minus one throughout, and only its origin moves in the
            // steps below.
            Rectangle r = new Rectangle(0, 0, bmOverlay.getWidth() - (border + 1), bmOverlay.getHeight() - (border + 1));
            // Each pass draws one card: a light gray fill with a dark gray outline, moved 2 pixels
            // left and 2 down from the previous one. With an offset of 6 the cards sit at (6,0),
            // (4,2) and (2,4); with 4 they sit at (4,0) and (2,2).
            for (int i = 0; i < border; i += 2) {
                r.x = border - i;
                r.y = i;
                paint.setColor(Color.rgb(192, 192, 192));
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(r.toRect(), paint);
                paint.setColor(Color.rgb(64, 64, 64));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(r.toRect(), paint);
            }
            r.x = 0;
            r.y = border;
            // The thumbnail is drawn last, at the bottom-left corner (0, offset), so it covers the
            // cards. Passing a null source rectangle scales the whole bitmap into the rectangle,
            // and a dark outline is then drawn around it.
            canvas.drawBitmap(bitmap, null, r.toRect(), null);
            paint.setColor(Color.rgb(64, 64, 64));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(r.toRect(), paint);
            return new BitmapDrawable(context.getResources(), bmOverlay);
        } catch (Exception e) {
        }
        return Img.decodeFrom64(context, encode);
    }

}
