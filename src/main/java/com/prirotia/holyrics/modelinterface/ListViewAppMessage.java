/*
 * Shows chat messages as bubbles, each with a time-stamped sender title, an HTML body and, for
 * messages with an audio file, player controls. Each row's view holder is reused across recycled
 * views. Player state lives in MediaPlayerInfo objects cached per file path, so a message gets the
 * same player object whenever its row is redrawn. Taps on the title go to the listener passed to
 * the constructor.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.AppMessage;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.pojo.MediaPlayerInfo;
import com.prirotia.holyrics.util.AppMessageUtils;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.DateUtils;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListViewAppMessage extends BaseAdapter {

    /**
     * Player state keyed by the file path after an extra's "file=" prefix; getAudioInfo adds
     * entries and nothing here removes them.
     */
    private final Map<String, MediaPlayerInfo> MAP = new HashMap<>();
    /**
     * Kept by reference, so new messages added to the caller's list appear after
     * notifyDataSetChanged.
     */
    private final List<AppMessage> list;
    private final LayoutInflater inflater;
    private final ListViewAppMessageListener listener;

    public ListViewAppMessage(Context context, List<AppMessage> list, ListViewAppMessageListener listener) {
        this.listener = listener;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppMessage item = list.get(position);
        boolean isPlayer = item.isExtraFileAudio();
        ViewHolderAppMessage holder;
        View view = convertView;
        if (view == null) {
            // Inflated against the parent but not attached to it, so the parent's layout params
            // apply; the holder is stored in the tag for reuse.
            view = inflater.inflate(R.layout.item_list_view_appmessage, parent, false);
            holder = new ViewHolderAppMessage(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolderAppMessage) view.getTag();
        }
        if (isPlayer) {
            holder.linearLayoutAudioSettings.setVisibility(View.VISIBLE);
            if (!holder.linearLayoutAudioSettings.isEnabled()) {
                holder.linearLayoutAudioSettings.setEnabled(true);
            }
            MediaPlayerInfo mpi = getAudioInfo(item);
            // The cached player info binds itself to this holder, so a recycled holder moves to
            // whichever audio message it now shows.
            mpi.setup(inflater.getContext(), holder);
            holder.setMediaPlayerInfo(mpi);
        } else {
            // Non-audio rows reset the holder's owner and player, so a recycled holder stops
            // showing the previous message's player.
            holder.setCurrentOwnerID("0123456789abcdef");
            holder.linearLayoutAudioSettings.setVisibility(View.GONE);
            if (holder.linearLayoutAudioSettings.isEnabled()) {
                holder.linearLayoutAudioSettings.setEnabled(false);
            }
            holder.setMediaPlayerInfo(null);
        }
        holder.textViewTitle.setText(formatTitle(item));
        holder.textViewTitle.setOnClickListener(createButtonClickListener(item));
        AppMessageUtils.setupTextViewHTML(inflater.getContext(), holder.textViewMessage, formatMsg(inflater.getContext(), item));
        int border;
        // Picks one of four bubble backgrounds: own or other messages, each in the dark or default
        // theme from MainActivity.DARK_THEME.
        if (item.isMyself()) {
            border = MainActivity.DARK_THEME ? R.drawable.border_chat_message_myself_dark : R.drawable.border_chat_message_myself_default;
        } else {
            border = MainActivity.DARK_THEME ? R.drawable.border_chat_message_dark : R.drawable.border_chat_message_default;
        }
        holder.linearLayout.setBackgroundResource(border);
        // Only the first row shows the header.
        holder.viewHeader.setVisibility(position != 0 ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Returns the cached player for the message's file, creating and storing one on first use.
     * With extra "file=song.mp3" the key is "song.mp3". An extra without that prefix uses the
     * empty key, so all such messages share one entry.
     */
    public MediaPlayerInfo getAudioInfo(AppMessage item) {
        MediaPlayerInfo mpi = MAP.get(item.extra.startsWith("file=") ? item.extra.substring(5) : "");
        if (mpi == null) {
            mpi = new MediaPlayerInfo(inflater.getContext(), item.extra.startsWith("file=") ? item.extra.substring(5) : "");
            MAP.put(item.extra.startsWith("file=") ? item.extra.substring(5) : "", mpi);
        }
        return mpi;
    }

    private String formatMsg(Context context, AppMessage item) {
        // String.valueOf turns a null extra into "null", which is four characters, so null and
        // short extras go straight to the plain escaped message.
        boolean extra = String.valueOf(item.extra).length() > 4;
        if (extra) {
            // Any exception, such as a missing '=' making substring throw, falls through to the
            // plain escaped message.
            try {
                String html = StringUtils.escapeHTML(item.extra);
                int indexOfEqual = html.indexOf('=');
                String type = html.substring(0, indexOfEqual);
                String data = html.substring(indexOfEqual + 1);
                switch (type) {
                    case "music":
                        // The music data is Base64 of UTF-8 JSON for a MusicJson; the link text is
                        // its title and artist.
                        byte[] decode = Utils.base64ToBytes(data);
                        MusicJson musicJson = Values.fromJson(new String(decode, "UTF-8"), MusicJson.class);
                        return ("<a href='http://extra-" + html + "'>" + StringUtils.escapeHTML(musicJson.getTitleAndArtist()) + "</a>");
                    case "file":
                        if (FileUtils.isAudio(item.message)) {
                            return "<a href='http://extra-" + html + "'>" + StringUtils.escapeHTML(item.message) + "</a>";
                        } else if (FileUtils.isImage(item.message)) {
                            // An image file gets a thumbnail link, with "image-thumb-" in its href
                            // and the data part as its img src, followed by a normal link showing
                            // the file name.
                            return "<a href='http://extra-image-thumb-" + html + "'><img src='" + data + "'></a><br><br>"
                                    + "<a href='http://extra-" + html + "'>" + StringUtils.escapeHTML(item.message) + "</a>";
                        } else {
                            return "<a href='http://extra-" + html + "'>" + StringUtils.escapeHTML(item.message) + "</a>";
                        }
                    case "verse":
                        // An eight-character data value is described with BibleUtils.verseDesc;
                        // data of any other length is shown by its message text, as for a file.
                        if (data.length() == 8) {
                            String verseDesc = BibleUtils.verseDesc(context, data);
                            return "<a href='http://extra-" + html + "'>" + verseDesc + "</a>";
                        }
                        if (FileUtils.isAudio(item.message)) {
                            return "<a href='http://extra-" + html + "'>" + StringUtils.escapeHTML(item.message) + "</a>";
                        } else if (FileUtils.isImage(item.message)) {
                            return "<a href='http://extra-image-thumb-" + html + "'><img src='" + data + "'></a><br><br>"
                                    + "<a href='http://extra-" + html + "'>" + StringUtils.escapeHTML(item.message) + "</a>";
                        } else {
                            return "<a href='http://extra-" + html + "'>" + StringUtils.escapeHTML(item.message) + "</a>";
                        }
                }
            } catch (Exception ex) {
            }
        }
        // Also used for any extra type not handled above.
        return StringUtils.escapeHTML(item.message);
    }

    /**
     * Builds "[time] name:", with the time produced by DateUtils.SDF_HH_MM from the datetime
     * field.
     */
    public static String formatTitle(AppMessage item) {
        return "["
                + DateUtils.SDF_HH_MM.format(new Date(item.datetime))
                + "] "
                + item.name + ":";
    }

    private View.OnClickListener createButtonClickListener(final AppMessage msg) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.titleClicked(msg);
            }
        };
    }

    public interface ListViewAppMessageListener {

        void titleClicked(AppMessage item);
    }
}
