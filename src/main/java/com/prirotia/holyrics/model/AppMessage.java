/*
 * Holds one immutable chat-style message with its timestamp, sender id, sender name, text and an
 * optional "type=value" extra tag. Instances come from the static factory. Identity is the
 * timestamp alone, so equals and hashCode treat two messages created in the same millisecond as
 * the same message. Helpers render the message as plain or HTML text, compare the sender with the
 * local app id, and classify the extra by its prefix.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.StringUtils;

import java.io.Serializable;
import java.util.Objects;

public class AppMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public final long datetime;
    public final String userId;
    public final String name;
    public final String message;
    public final String extra;

    private AppMessage(long datetime, String userId, String name, String message, String extra) {
        this.datetime = datetime;
        this.userId = userId;
        // Newlines in the name become spaces so it stays on one line, which means name must not be
        // null.
        this.name = name.replace("\n", " ");
        this.message = message;
        this.extra = extra;
    }

    public static synchronized AppMessage create(long datetime, String userId, String name, String message, String extra) {
        return new AppMessage(datetime, userId, name, message, extra);
    }

    @Override
    public String toString() {
        return name + ": " + message;
    }

    public boolean checkUser(String userId) {
        return Objects.equals(this.userId, userId);
    }

    /**
     * Both parts are HTML-escaped before the message's newlines become br tags, so the escaping
     * cannot mangle the inserted tags.
     */
    public String toStringHTML() {
        return new StringBuilder()
                .append("<html>")
                .append("<b>")
                .append(StringUtils.escapeHTML(name))
                .append(":</b>")
                .append("<br>")
                .append(StringUtils.escapeHTML(message).replace("\n", "<br>"))
                .toString();
    }

    public boolean isMyself() {
        return checkUser(App.getID());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AppMessage) {
            return ((AppMessage) obj).datetime == datetime;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(datetime);
    }

    /**
     * Matches only the key followed by "=": extra "music=12" makes isExtra("music") true but
     * isExtra("mus") false, and a null extra never matches.
     */
    protected boolean isExtra(String extraType) {
        return extra != null && extra.startsWith(extraType + "=");
    }

    public boolean isExtraFile() {
        return isExtra("file");
    }

    public boolean isExtraFileAudio() {
        // The message text, not the extra, is what gets checked as the audio file name.
        return isExtraFile() && FileUtils.isAudio(message);
    }

    public boolean isExtraMusic() {
        return isExtra("music");
    }

    public boolean isExtraVerse() {
        return isExtra("verse");
    }
}
