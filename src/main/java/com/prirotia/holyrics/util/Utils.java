/*
 * Static helpers shared across the app: elapsed-time measuring, strictly increasing ids, posting
 * work to the main looper, packing and unpacking verse ids, zlib, Base64 and hex conversion,
 * keyboard and radio-group handling, tolerant number parsing, a startup count request that applies
 * settings from the response, and random values. Mutable static state carries over between calls:
 * ini must run before end or end2 reads nanoTime, generateMillisecondId and blockVolume keep their
 * last value, and loadAll serializes controller loading on LOAD_LOCK. The nested EnumKeyList maps
 * each constant to a key in the private "sharedPreferences" file; its setters write the value and
 * then fire an event named after the key, which onchange and onchangeWeak subscribe to. Many
 * helpers swallow exceptions and return a default instead of throwing.
 */
package com.prirotia.holyrics.util;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.EventController;
import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.control.MemberRoleController;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.control.ProfileController;
import com.prirotia.holyrics.control.ScheduleController;
import com.prirotia.holyrics.control.WorshipController;
import com.prirotia.holyrics.fragment.PlayedMusicsFragment;
import com.prirotia.holyrics.model.History;
import com.prirotia.holyrics.model.pojo.IEventListener;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.OnlineSettings;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.model.pojo.StringFilterOnlineData;
import com.prirotia.holyrics.webservice.Pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/*
 * Class utils
 */
public class Utils {

    /**
     * Backs randomLong, which holds the class monitor, and random0, which takes no lock.
     */
    private static final SecureRandom RND = new SecureRandom();
    /**
     * A second generator used only by random(byte[]), under RANDOM_SYNC_LOCK rather than the
     * Utils.class monitor.
     */
    private static final SecureRandom RANDOM_SYNC = new SecureRandom();
    private static final Object RANDOM_SYNC_LOCK = new Object();

    /**
     * Created lazily by getHandlerUI inside synchronized(Utils.class) and read only through that
     * method.
     */
    private static Handler HANDLER;
    /**
     * nanoTime is set by ini and read by end and end2; lastClickOnVolume is the last press
     * blockVolume accepted, starting at 0 so the first press passes; millisecondId starts at the
     * class-load clock value and holds the last id handed out.
     */
    private static long nanoTime, lastClickOnVolume = 0L, millisecondId = System.currentTimeMillis();
    /**
     * Held by loadAll around each group of controller loads, so concurrent calls do not load the
     * same stores at the same moment.
     */
    private static final Object LOAD_LOCK = new Object();
    /**
     * Uppercase hex digits indexed by a 4-bit value in toHex.
     */
    private static final char[] HEX_ARR = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /*
     * Start time marker
     */
    public static void ini() {
        // Overwrites any earlier mark; end and end2 measure from the most recent call.
        nanoTime = System.nanoTime();
    }

    /*
     * Marks the end of time
     */
    public static String end() {
        // Elapsed nanoseconds divided by 1e9 gives seconds as a double.
        double nanoTimeS = ((double) System.nanoTime() - Utils.nanoTime) / 1000000000.0;
        String out;
        // Only strictly more than 60 s switches to minutes; exactly 60.0 s prints "60.0s".
        if (nanoTimeS > 60) {
            // Both parts are truncated: 125.4 s gives 2 and 5, so "2min5s".
            out = (int) (nanoTimeS / 60.0) + "min" + (int) (nanoTimeS % 60.0) + "s";
        } else {
            // Keeps one to three decimals: 3.14159 s becomes "3.142s" and 2.5 s becomes "2.5s".
            out = new DecimalFormat("#####0.0##").format(nanoTimeS) + "s";
        }
        System.out.println(out);
        return out;
    }

    public static String end2() {
        // Reports the raw nanosecond difference with no unit conversion or rounding.
        String str = "nano: " + (System.nanoTime() - nanoTime);
        System.out.println(str);
        return str;
    }

    /*
     * Generate a milliseconds dependent id, where for every milliseconds a different value is generated
     */
    public static synchronized long generateMillisecondId() {
        // The method is static synchronized, so it shares the Utils.class monitor with
        // getHandlerUI and randomLong.
        long currentTimeMillis = System.currentTimeMillis();
        // If the clock has not moved past the last id (same millisecond or clock set back), the
        // last id plus one is returned, so ids strictly increase: last id 1000 at clock 1000 gives
        // 1001, another call then gives 1002, and clock 1005 gives 1005.
        if (currentTimeMillis <= millisecondId) {
            return ++millisecondId;
        }
        millisecondId = currentTimeMillis;
        return millisecondId;
    }

    /**
     * Creates the main-looper Handler on first use; the lock keeps two threads from each creating
     * one.
     */
    private static Handler getHandlerUI() {
        synchronized (Utils.class) {
            if (HANDLER == null) {
                HANDLER = new Handler(Looper.getMainLooper());
            }
            return HANDLER;
        }
    }

    /*
     * Run something in main thread
     *
     * @param runnable - something
     */
    public static void runOnUIThread(final Runnable runnable) {
        // Any Exception thrown by the runnable is caught and dropped on the main thread; an Error
        // still propagates.
        getHandlerUI().post(() -> {
            try {
                runnable.run();
            } catch (Exception ex) {
            }
        });
    }

    /*
     * Run something in main thread after delay
     *
     * @param runnable - something
     */
    public static void runOnUIThread(long delay, final Runnable runnable) {
        Runnable r = () -> {
            try {
                runnable.run();
            } catch (Exception ex) {
            }
        };
        // delay is in milliseconds, as Handler.postDelayed takes it; the same exception-swallowing
        // wrapper applies.
        getHandlerUI().postDelayed(r, delay);
    }

    /*
     * Set id of versicle and current versicle
     *
     * @param context
     *
     * @param data
     */
    public static void setIDAndCurrentVerse(Context context, String data) {
        // Placeholder of space, blank line, space, blank line, space, kept when parsing fails
        // before the text is read; it equals what the Pack overload builds when all three parts
        // are missing.
        String currentVerse = " \n\n \n\n ";
        int book = 1, chapter = 1, verse = 1, index = 0;
        try {
            // Expected layout: two-digit book, three-digit chapter, a three-character verse field,
            // then the verse text from index 8. A failure leaves fields parsed before it intact
            // and the rest at their defaults.
            book = Integer.parseInt(data.substring(0, 2));
            chapter = Integer.parseInt(data.substring(2, 5));
            // The text is taken before the verse field is decoded, so a malformed verse field
            // still keeps the parsed text.
            currentVerse = data.substring(8);
            String verseData = data.substring(5, 8);
            char _verse = verseData.charAt(0);
            // A lowercase letter (97 to 122, 'a' to 'z') marks the form written by
            // verseIdConvert(book, chapter, verse, index): a letter then two hex digits. E.g.
            // "01003b1f" gives book 1, chapter 3, index 'b' = 11 - 10 = 1 and verse 0x1f = 31.
            if ((_verse >= 97) && (_verse <= 122)) {
                verse = Integer.parseInt(verseData.substring(1), 16);
                // Base 36 maps 'a'..'z' to 10..35, so the index lands in 0..25.
                index = Math.max(Integer.parseInt(String.valueOf(_verse), 36) - 10, 0);
            } else {
                // Otherwise the field is a three-digit decimal verse and the index stays 0.
                verse = Integer.parseInt(data.substring(5, 8));
            }
        } catch (Exception ex) {
        }
        // All five preferences are written even when parsing failed, each write firing its own
        // change event.
        EnumKeyList.CHOOSER_BOOK.setIntKey(context, book);
        EnumKeyList.CHOOSER_CHAPTER.setIntKey(context, chapter);
        EnumKeyList.CHOOSER_VERSE.setIntKey(context, verse);
        EnumKeyList.CHOOSER_VERSE_INDEX.setIntKey(context, index);
        EnumKeyList.CURRENT_VERSE.setKey(context, currentVerse);
    }

    /*
     * Set id of versicle and current versicle
     *
     * @param context
     *
     * @param data
     */
    public static void setIDAndCurrentVerse(Context context, Pack data) {
        // Missing fields default to book, chapter and verse 1 and index 0, the same defaults as
        // the String overload.
        EnumKeyList.CHOOSER_BOOK.setIntKey(context, data.getInt("book", 1));
        EnumKeyList.CHOOSER_CHAPTER.setIntKey(context, data.getInt("chapter", 1));
        EnumKeyList.CHOOSER_VERSE.setIntKey(context, data.getInt("verse", 1));
        EnumKeyList.CHOOSER_VERSE_INDEX.setIntKey(context, data.getInt("index", 0));
        // Joins previous, current and next with blank lines; each missing part becomes a single
        // space.
        String currentVerse = data.getString("previous", " ") + "\n\n" + data.getString("current", " ") + "\n\n" + data.getString("next", " ");
        EnumKeyList.CURRENT_VERSE.setKey(context, currentVerse);
    }

    /*
     * Convert id of versicle to string
     *
     * @param book
     *
     * @param chapter
     *
     * @param verse
     *
     */
    public static String verseIdConvert(int book, int chapter, int verse) {
        try {
            // Zero-pads to a 2+3+3 layout, e.g. (1, 3, 16) gives "01003016"; wider numbers are not
            // cut, so book 123 makes the id one character longer.
            return String.format(Locale.getDefault(), "%02d%03d%03d", book, chapter, verse);
        } catch (Exception ex) {
            // Fallback id for book 1, chapter 1, verse 1.
            return "01001001";
        }
    }

    /*
     * Convert id of versicle to string
     *
     * @param ids
     *
     */
    public static String verseIdConvert(int[] ids) {
        try {
            // A null or too-short array throws inside the try and yields the fallback id.
            return verseIdConvert(ids[0], ids[1], ids[2]);
        } catch (Exception ex) {
            return "01001001";
        }
    }

    /*
     * Convert id of versicle to string
     *
     * @param book
     *
     * @param chapter
     *
     * @param verse
     *
     * @param index
     *
     * @return string id
     */
    public static String verseIdConvert(int book, int chapter, int verse, int index) {
        try {
            // Verse is written in lowercase hex padded to two digits: 5 becomes "05", 31 becomes
            // "1f"; above 255 it takes three digits and lengthens the field.
            String _verse = Integer.toHexString(verse);
            _verse = (_verse.length() == 1) ? "0" + _verse : _verse;
            // index + 10 in base 36 gives one letter 'a'..'z' for index 0..25, which
            // setIDAndCurrentVerse(Context, String) recognises; index 26 or more gives two
            // characters and shifts the layout.
            return StringUtils.twoDigits(book) + StringUtils.threeDigits(chapter) + Integer.toString(index + 10, 36) + _verse;
        } catch (Exception ex) {
            return "01001001";
        }
    }

    /*
     * Convert id of versicle to int
     *
     * @param id
     *
     * @return int ids
     */
    public static int[] verseIdConvert(String id) {
        try {
            // Reads only the decimal form; an index-form id such as "01003b1f" fails on "b1f" and
            // the whole result falls back to {1, 1, 1}, not just the verse.
            return new int[]{Integer.parseInt(id.substring(0, 2)), Integer.parseInt(id.substring(2, 5)), Integer.parseInt(id.substring(5, 8))};
        } catch (Exception ex) {
            return new int[]{1, 1, 1};
        }
    }

    /*
     * Compress an UTF-8 string
     *
     * @param text
     */
    public static byte[] compress(String text) throws Exception {
        ByteArrayOutputStream text_bytes = new ByteArrayOutputStream();
        // Closing the deflater stream at the end of the try finishes the compressed data; reading
        // text_bytes before the close would give incomplete output.
        try (OutputStream intermediate = new DeflaterOutputStream(text_bytes)) {
            intermediate.write(text.getBytes("UTF-8"));
        }
        return text_bytes.toByteArray();
    }

    /*
     * Decompress an compressed UTF-8 string
     *
     * @param bytes
     *
     * @return an UTF-8 string
     */
    public static String decompress(byte[] bytes) throws Exception {
        ByteArrayOutputStream text_bytes = new ByteArrayOutputStream();
        try (InputStream intermediate = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[8192];
            int len;
            // Reads until the inflater reports end of stream; corrupt or non-zlib input throws to
            // the caller.
            while ((len = intermediate.read(buffer)) > 0) {
                text_bytes.write(buffer, 0, len);
            }
        }
        // Decodes as UTF-8, matching compress, so decompress(compress(s)) returns s.
        return new String(text_bytes.toByteArray(), "UTF-8");
    }

    /*
     * Convert base64 to bytes array
     *
     * @param data
     *
     * @return
     */
    public static byte[] base64ToBytes(String data) {
        // Base64.DEFAULT accepts the line-wrapped output of bytesToBase64 as well as unwrapped
        // text; malformed input throws IllegalArgumentException.
        return Base64.decode(data, Base64.DEFAULT);
    }

    /*
     * Convert array bytes to base64
     *
     * @param bytes
     *
     * @return
     */
    public static String bytesToBase64(byte[] bytes) {
        // Base64.DEFAULT inserts line breaks, including a trailing newline; use
        // bytesToBase64NoWrap where the text must stay on one line.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /*
     * Convert array bytes to base64 without line wrapping.
     *
     * @param bytes
     *
     * @return
     */
    public static String bytesToBase64NoWrap(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /*
     * Remove accent
     *
     * @param value
     *
     * @return
     */
    public static String removeAccent(String value) {
        String retorno = "";
        if ((value != null) && (!value.isEmpty())) {
            // NFD splits an accented letter into its base letter and a combining mark, e.g. "ç"
            // into "c" plus a cedilla.
            retorno = Normalizer.normalize(value, Normalizer.Form.NFD);
            // Dropping the combining marks leaves the base letters, so "ação" becomes "acao"; null
            // or empty input returns "".
            retorno = retorno.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }
        return retorno;
    }

    /*
     * Close keyboard
     *
     * @param activity
     */
    public static void closeKeyboard(Activity activity) {
        try {
            // Uses the view that currently has focus; with no focused view nothing is hidden.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
        }
    }

    /*
     * Close keyboard
     *
     * @param context
     *
     * @param source
     */
    public static void closeKeyboard(Context context, View source) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides through source's window token; a null context or view throws and is swallowed.
            imm.hideSoftInputFromWindow(source.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    /*
     * Close keyboard with delay
     *
     * @param context
     *
     * @param source
     *
     * @param timeout
     */
    public static void closeKeyboard(Context context, View source, long timeout) {
        // Hides at once and again after timeout ms, the second call posted through runOnUIThread.
        closeKeyboard(context, source);
        runOnUIThread(timeout, () -> closeKeyboard(context, source));
    }

    /*
     * Open keyboard
     *
     * @param context
     *
     * @param source
     */
    public static void openKeyboard(Context context, View source) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInputFromWindow toggles, so if the keyboard is already shown this call may
            // hide it.
            imm.toggleSoftInputFromWindow(source.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ex) {
        }
    }

    /*
     * Open keyboard with delay
     *
     * @param context
     *
     * @param source
     *
     * @param timeout
     */
    public static void openKeyboard(Context context, View source, long timeout) {
        try {
            // Focus is requested immediately; the toggle runs after timeout ms on the main thread.
            source.requestFocus();
            runOnUIThread(timeout, () -> openKeyboard(context, source));
        } catch (Exception ex) {
        }
    }

    /*
     * Load all data in sequence
     */
    public static void loadAll(Context context, boolean in_thread) {
        // MusicController always loads synchronously on the caller's thread, even when in_thread
        // is true, before the other stores are handled.
        synchronized (LOAD_LOCK) {
            MusicController.load(context);
        }
        // The remaining stores load in this fixed order under a second hold of LOAD_LOCK; another
        // loadAll call can take the lock between the two holds.
        Runnable run = () -> {
            synchronized (LOAD_LOCK) {
                ProfileController.load(context);
                EventController.load(context);
                MemberController.load(context);
                MemberRoleController.load(context);
                ScheduleController.load(context);
                WorshipController.load(context);
                History.load(context);
                PlayedMusicsFragment.load();
            }
        };
        // false runs the loads inline; true hands them to MyAsyncTask's doInBackground, and the
        // empty callback discards the result, including any failure.
        if (!in_thread) {
            run.run();
        } else {
            new MyAsyncTask<Void, Void>() {

                @Override
                public Void doInBackground(Void param) throws Exception {
                    run.run();
                    return null;
                }

                @Override
                public void callback(Result<Void> result) {
                }
            }.run();
        }
    }

    /*
     * Verify if all data is empty
     */
    public static boolean isAllEmpty() {
        // True only when every store checked here is empty; && stops at the first non-empty one.
        return ProfileController.isEmpty()
                && EventController.EVENTS.isEmpty()
                && MemberController.isEmpty()
                && MusicController.INSTANCE.list.isEmpty()
                && ScheduleController.SCHEDULES.isEmpty()
                && WorshipController.isEmpty()
                && History.HISTORIES.isEmpty();
    }

    /*
     * Func sleep in tread
     *
     * @param timeA
     */
    public static void sleep(int timeA) {
        try {
            // An interruption ends the sleep early and is swallowed, leaving the thread's
            // interrupt status cleared.
            Thread.sleep(timeA);
        } catch (Exception ex) {
        }
    }

    /*
     * a = value to test, b = min value, c = max value
     *
     * @param a
     *
     * @param b
     *
     * @param c
     */
    public static <T extends Comparable> T range(T a, T b, T c) {
        // Clamps a into [b, c]: range(5, 0, 3) gives 3, range(-2, 0, 100) gives 0. b is tested
        // first, so with b above c a low value ends at b. A null a throws NullPointerException.
        if (a.compareTo(b) < 0) {
            a = b;
        } else if (a.compareTo(c) > 0) {
            a = c;
        }
        return a;
    }

    /*
     * Block the volume control
     */
    public static boolean blockVolume(long timeout) {
        // Returns true, blocking the press, when the last accepted press was within timeout ms;
        // Math.abs also treats a clock set back as recent. E.g. accepted at 1000 with timeout 250:
        // a press at 1200 is blocked, one at 1300 is accepted.
        if (Math.abs(System.currentTimeMillis() - lastClickOnVolume) <= timeout) {
            return true;
        }
        // Only accepted presses move the timestamp, so blocked presses do not extend the window.
        // There is no lock, so two threads can both pass.
        lastClickOnVolume = System.currentTimeMillis();
        return false;
    }

    public static boolean blockVolume() {
        // Default window of 250 ms.
        return blockVolume(250);
    }

    /*
     * Return the tag of the selected button in RadioGroup
     *
     * @param rg
     *
     * @param id - returned when no button is selected
     *
     * @return tag
     */
    public static String idToTag(RadioGroup rg, String id) {
        // getCheckedRadioButtonId returns -1 with nothing checked and findViewById(-1) gives null,
        // so id is returned. A checked button without a tag makes getTag() null and toString()
        // throws.
        View v = rg.findViewById(rg.getCheckedRadioButtonId());
        if (v != null) {
            return v.getTag().toString();
        }
        return id;
    }

    /*
     * Return the tag of the selected button in RadioGroup
     *
     * @param rg
     *
     * @param id - returned when no button is selected
     *
     * @return tag
     */
    public static String getCheckedTag(RadioGroup rg, String id) {
        // Same lookup as idToTag, with the same fallback and the same need for the checked button
        // to carry a tag.
        View v = rg.findViewById(rg.getCheckedRadioButtonId());
        if (v != null) {
            return v.getTag().toString();
        }
        return id;
    }

    /*
     * Select button by tag in RadioGroup
     *
     * @param rg
     *
     * @param tag
     */
    public static void checkTag(RadioGroup rg, String tag) {
        View v = rg.findViewWithTag(tag);
        // An unknown tag passes -1 to check, which clears the selection.
        rg.check((v == null) ? -1 : v.getId());
    }

    /*
     * Convert sp to px
     *
     * @param sp
     *
     * @param context
     *
     * @return convert
     */
    public static int spToPx(float sp, Context context) {
        // Scales by density and the user's font scale, then truncates toward zero, e.g. 10.7 px
        // becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /*
     * Convert dp to px
     *
     * @param dp
     *
     * @param context
     *
     * @return convert
     */
    public static int dpToPx(float dp, Context context) {
        // Scales by screen density and truncates: 12 dp at density 2.0 gives 24, 12.5 dp at 1.5
        // gives 18.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /*
     * Separate percentage of the entire -> number
     *
     * @param total
     *
     * @param parcial
     *
     * @return percentage
     */
    public static int getPercentageInt(double total, double parcial) {
        // Computes total / parcial * 100, truncated to int and clamped to 0..100: (25, 50) gives
        // 50, (75, 50) gives 150 and then 100; a parcial of 0 or less gives 0.
        return range((parcial > 0) ? (int) ((total / parcial) * 100.0) : 0, 0, 100);
    }

    /*
     * Separate percentage of the entire -> number
     *
     * @param total
     *
     * @param parcial
     *
     * @return percentage
     */
    public static double getPercentage(double total, double parcial) {
        // Same ratio as a fraction clamped to 0.0..1.0: (25, 50) gives 0.5, (75, 50) gives 1.0.
        return range((parcial > 0) ? total / parcial : 0.0, 0.0, 1.0);
    }

    /*
     * Get bytes from InputStream
     *
     * @param stream
     *
     * @return bytes
     */
    public static byte[] getBytes(InputStream stream) throws Exception {
        // available() only sizes the initial buffer; reading continues until -1, so the whole
        // stream is consumed. The stream is left open for the caller to close.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(stream.available());
        byte[] buffer = new byte[2048];
        int readed;
        // Loops on >= 0 so a zero-length read does not end the copy early.
        while ((readed = stream.read(buffer)) >= 0) {
            bo.write(buffer, 0, readed);
        }
        return bo.toByteArray();
    }

    /*
     * Parse to int or else
     *
     * @param value - int value
     *
     * @param elseValue - int else value
     *
     * @return value
     */
    public static int intOrElse(String value, int elseValue) {
        try {
            // null, empty, padded or out-of-range text throws NumberFormatException and yields
            // elseValue, e.g. "12 " gives elseValue.
            return Integer.parseInt(value);
        } catch (Exception ex) {
        }
        return elseValue;
    }

    /*
     * Parse to long or else
     *
     * @param value - long value
     *
     * @param elseValue - long else value
     *
     * @return value
     */
    public static long longOrElse(String value, long elseValue) {
        try {
            // Same rules as intOrElse over the long range.
            return Long.parseLong(value);
        } catch (Exception ex) {
        }
        return elseValue;
    }

    /*
     * Parse to double or else
     *
     * @param value - value to parse
     *
     * @param elseValue - double else value
     *
     * @param changeDecimalPointComma - change ',' to '.'
     *
     * @return value
     */
    public static double doubleOrElse(Object value, double elseValue, boolean changeDecimalPointComma) {
        try {
            if (value == null) {
                return elseValue;
            }
            String d = value.toString();
            // Any object is parsed through toString, so Integer 7 gives 7.0. With
            // changeDecimalPointComma, "3,5" gives 3.5, but "1,234.5" becomes "1.234.5" and yields
            // elseValue.
            return Double.parseDouble((changeDecimalPointComma) ? d.replace(',', '.') : d);
        } catch (Exception ex) {
        }
        return elseValue;
    }

    /*
     * Parse to double or else
     *
     * @param value - value to parse
     *
     * @param elseValue - double else value
     *
     * @return value
     */
    public static double doubleOrElse(Object value, double elseValue) {
        return doubleOrElse(value, elseValue, false);
    }

    /*
     * Copy text to clip board
     *
     * @param context
     *
     * @param label
     *
     * @param text
     */
    public static void setClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        // Replaces the current primary clip with plain text.
        clipboard.setPrimaryClip(clip);
    }

    /*
     * Show soft keyboard
     *
     * @param context
     *
     * @param focusable
     */
    public static void showKeyboard(Context context, View focusable) {
        // The show request is posted to the main thread and runs later from its queue; failures
        // are swallowed.
        runOnUIThread(new Runnable() {

            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(focusable, InputMethodManager.SHOW_FORCED);
                } catch (Exception ex) {
                }
            }
        });
    }

    /*
     * Hide soft keyboard
     *
     * @param context
     *
     * @param view
     */
    public static void hideKeyboard(Context context, View view) {
        // With an Activity the view argument is ignored and the focused view is hidden immediately
        // on the calling thread; any other context posts a hide for view's window to the main
        // thread.
        if (context instanceof Activity) {
            closeKeyboard((Activity) context);
        } else {
            runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /*
     * Color of text and icons from the theme, black if not available
     *
     * @param context
     */
    public static int getTextIconsColor(Context context) {
        try {
            return UtilsUI.getColor(context, R.attr.colorTextIcons);
        } catch (Exception ex) {
        }
        // Opaque black in ARGB, used when the theme lookup throws.
        return 0xFF000000;
    }

    /*
     * Random number from 1 to max inclusive, -1 if max < 1
     *
     * @param max
     */
    public static int random(int max) {
        if (max < 1) {
            return -1;
        }
        // Math.random() * 1_000_000 gives 0..999999, the remainder by max gives 0..max-1, and +1
        // shifts to 1..max; e.g. max 6 with 123457 gives 1 + 1 = 2. Results cannot exceed
        // 1,000,000 whatever max is.
        return ((int) (Math.random() * 1_000_000) % (max)) + 1;
    }

    /*
     * Returns the next random long from SecureRandom
     *
     * @return
     */
    public static synchronized long randomLong() {
        // static synchronized, so this locks the Utils.class monitor.
        return RND.nextLong();
    }

    /*
     * Execute and forgive the exceptions of Runnable parameter
     *
     * @param run
     */
    public static void safeException(Runnable run, boolean printStackTrace) {
        // Only Exception is caught; an Error still propagates.
        try {
            run.run();
        } catch (Exception ex) {
            if (printStackTrace) {
                ex.printStackTrace();
            }
        }
    }

    /*
     * Execute and forgive the exceptions of Runnable parameter
     *
     * @param run
     */
    public static void safeException(Runnable run) {
        safeException(run, false);
    }

    /*
     * checks if there is any null within the String array
     *
     * @return true = if there is null or String array is null
     */
    public static boolean anyNull(String[] values) {
        // A null array gives true; an empty array gives false.
        if (values != null) {
            for (String value : values) {
                if (value == null) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /*
     * Closes a list of Closeable
     *
     * @param closeables
     */
    public static void close(Closeable... closeables) {
        try {
            // Each closeable is closed in turn; a failing or null element is skipped and the rest
            // are still closed. A null varargs array is caught by the outer try.
            for (Closeable closeable : closeables) {
                try {
                    closeable.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     * Username that appears in chat
     *
     * @return username
     */
    public static String getUsername(Context context) {
        // Falls back to the default name when no chat username is stored or reading fails.
        return EnumKeyList.CHAT_USERNAME.getKey(context, getDefaultUsername());
    }

    /*
     * Default username
     *
     * @return username
     */
    public static String getDefaultUsername() {
        return "Username";
    }

    /*
     * Safely run
     *
     * @param runnable
     */
    public static void run(Runnable runnable) {
        // Unlike safeException, exceptions from the runnable propagate; only a null runnable is
        // skipped.
        if (runnable != null) {
            runnable.run();
        }
    }

    /*
     * Display progress in kb/mb
     *
     * @param progress
     *
     * @param total
     *
     * @return
     */
    public static String kbProgress(long progress, long total) {
        try {
            String kb_progress, total_kb, type;
            // The unit is chosen from total alone: above 4,000,000 bytes both values use decimal
            // megabytes with two decimals, e.g. (1500000, 5000000) gives "1.50mb/5.00mb".
            if (total > 4000000) {
                // Locale.US keeps '.' as the decimal separator whatever the device locale.
                kb_progress = String.format(Locale.US, "%.2f", ((double) progress) / 1000000d);
                total_kb = String.format(Locale.US, "%.2f", ((double) total) / 1000000d);
                type = "mb";
            } else {
                // Integer division by 1000 truncates: (1500, 3000) gives "1kb/3kb".
                kb_progress = Long.toString(progress / 1000);
                total_kb = Long.toString(total / 1000);
                type = "kb";
            }
            return kb_progress + type + "/" + total_kb + type;
        } catch (Exception ex) {
            return "0kb/0kb";
        }
    }

    /*
     * Check if it is the main thread
     *
     * @return
     */
    public static boolean isThreadUI() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    /*
     * Forces the use of wifi
     *
     * @param app
     */
    public static void forceWifiCommunication(Application app) {
        try {
            final ConnectivityManager connection_manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Matches any network with Wi-Fi transport.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // On each onAvailable the whole process is bound to that network, so sockets it opens
            // afterwards use it; registration failures are swallowed.
            connection_manager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    // bindProcessToNetwork needs API 23 (M); older versions use the static
                    // setProcessDefaultNetwork.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connection_manager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /*
     * convert hex to bytes
     *
     * @param str
     */
    public static byte[] hexToBytes(String str) {
        // null or empty input returns an empty array.
        if (str == null || str.isEmpty()) {
            return new byte[0];
        }
        // Two characters per byte; an odd trailing character is ignored, e.g. "ABC" gives one byte
        // 0xAB.
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            int pos = i * 2;
            int b = 0;
            try {
                // A pair that is not hex leaves 0 for that byte, e.g. "ZZ10" gives {0, 0x10}; "ff"
                // gives (byte) 0xFF, which is -1.
                b = Integer.parseInt(str.substring(pos, pos + 2), 16) & 255;
            } catch (Exception ex) {
            }
            buffer[i] = (byte) b;
        }
        return buffer;
    }

    /*
     * bytes to hex
     *
     * @param bytes
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final char[] buffer = HEX_ARR;
        StringBuilder b = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // The mask undoes sign extension: byte -1 shifted right by 4 is still -1, and & 15
            // gives 15, so -1 becomes "FF", which hexToBytes reads back.
            b.append(buffer[(aByte >> 4) & 15]);
            b.append(buffer[aByte & 15]);
        }
        return b.toString();
    }

    /*
     * Counts open application
     *
     * @param context
     */
    public static void countOpen(final Context context) {
        new MyAsyncTask<Void, Void>() {

            @Override
            public Void doInBackground(Void param) throws Exception {
                try {
                    // Form fields: a count flag, an MD5 of the app id, and the current hashes of
                    // the two online data sets, which the response can replace through
                    // setupCountOpenData.
                    Map<String, Object> data = new HashMap<>();
                    data.put("count", "ok");
                    data.put("id", Security.getMD5(App.getID()));
                    data.put("s003_hash", OnlineSettings.IMPL.getData64Hash());
                    data.put("s004_hash", StringFilterOnlineData.IMPL.getData64Hash());
                    // Up to four attempts, with a 2 s pause after each response whose status is
                    // not "ok". The try wraps the whole loop, so any thrown exception or Error,
                    // such as a failed request or an empty body that Gson parses to null, ends all
                    // attempts at once.
                    for (int i = 0; i < 4; i++) {
                        byte[] retorno = Download.sendPost(context, "https://www.app-stats.example/count_app_v2.php", data, 4000);
                        String json = new String(retorno, StandardCharsets.UTF_8);
                        Gson gson = new Gson();
                        JsonObject obj = gson.fromJson(json, JsonObject.class);
                        // Status is compared case-insensitively; a response without a status field
                        // is retried like a failure.
                        if (obj.has("status") && obj.get("status").getAsString().equalsIgnoreCase("ok")) {
                            setupCountOpenData(context, obj);
                            break;
                        }
                        Utils.sleep(2000);
                    }
                } catch (Exception | Error ex) {
                }
                return null;
            }

            @Override
            public void callback(Result<Void> result) {
            }
        }.run();
    }

    private static void setupCountOpenData(Context context, JsonObject obj) {
        // Without a sets object nothing is applied.
        if (!obj.has("sets")) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : obj.get("sets").getAsJsonObject().entrySet()) {
            // Each entry has its own try, so one bad value does not stop later ones; a non-string
            // value makes getAsString throw and is skipped, and unknown keys match no case.
            try {
                String val = entry.getValue().getAsString();
                switch (entry.getKey()) {
                    case "s001":
                        // s001 is Base64-decoded, unzipped by ZipUtils and decoded as UTF-8 before
                        // being stored.
                        byte[] text_bytes = ZipUtils.unzipBytes(base64ToBytes(val));
                        String setting = new String(text_bytes, StandardCharsets.UTF_8);
                        EnumKeyList.WEB_SEARCH_GOOGLE_INFO.setKey(context, setting);
                        break;
                    case "s002":
                        // Stored as received, then the cached interstitial settings are reset.
                        EnumKeyList.INTERSTITIAL_SETTINGS.setKey(context, val);
                        AdsUtils.InterstitialAdGroup.resetSettingsCache();
                        break;
                    case "s003":
                        OnlineSettings.IMPL.update(val);
                        break;
                    case "s004":
                        StringFilterOnlineData.IMPL.update(val);
                        break;
                }
            } catch (Exception | Error ex) {
            }
        }
    }

    public static String randomPWD(int maxLength) {
        char[] letters = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789#!@".toCharArray();
        // The result is exactly maxLength characters; 0 gives "" and a negative value throws
        // NegativeArraySizeException.
        char[] password = new char[maxLength];
        SecureRandom rnd = new SecureRandom();
        int len = letters.length;
        // Each character is drawn independently and uniformly from the 58 symbols with a fresh
        // SecureRandom.
        for (int i = 0; i < maxLength; i++) {
            password[i] = letters[rnd.nextInt(len)];
        }
        return new String(password);
    }

    public static long timeElapsed(long time) {
        // Absolute difference, so a time in the future also gives a positive value.
        return Math.abs(System.currentTimeMillis() - time);
    }

    public static int random0(int maxZero) {
        // Returns 0..maxZero-1, or 0 when maxZero is below 1.
        return (maxZero < 1) ? 0 : RND.nextInt(maxZero);
    }

    public static void random(byte[] buffer) {
        // Fills the whole buffer under its own lock, independent of the class monitor.
        synchronized (RANDOM_SYNC_LOCK) {
            RANDOM_SYNC.nextBytes(buffer);
        }
    }

    /**
     * Each constant names a key in the private "sharedPreferences" file; getters return the
     * default on any failure and setters fire a change event after every write attempt.
     * LYRICS_ACTION and SLIDES_ACTION share "lyrics_action", so they read, write and notify the
     * same entry.
     */
    public enum EnumKeyList {

        CHOOSER_BOOK("chooser_book"),
        CHOOSER_CHAPTER("chooser_chapter"),
        CHOOSER_VERSE("chooser_verse"),
        CHOOSER_VERSE_INDEX("chooser_verse_index"),
        CURRENT_VERSE("current_verse"),
        WEBSERVICE_IP("webservice_ip"),
        WEBSERVICE_WIN_SERVER("webservice_win_server"),
        REMOTE_CONTROL_BIBLE_KEY("remote_control_bible_key"),
        REMOTE_CONTROL_HOLYRICS_KEY("remote_control_holyrics_key"),
        REMOTE_CONTROL_MEDIA_KEY("remote_control_media_key"),
        PASSWORD_SEND_FILE("password_send_file"),
        PASSWORD_CUSTOM_MESSAGE("password_custom_message"),
        UPDATE("update_holyrics"),
        LIST_THEMES("list_theme"),
        CURRENT_THEME("current_theme"),
        CURRENT_THEME_QUICK_TEXT("current_theme_quick_text"),
        CHOOSER_BOOK_ORDER("chooser_book_order"),
        CHOOSER_BOOK_LIST("chooser_book_list"),
        CHOOSER_BOOK_VIEW("chooser_book_view"),
        LYRICS_ACTION("lyrics_action"),
        UP_FROM_WEB_USERNAME("up_from_web_username"),
        UP_FROM_WEB_PASSWORD("up_from_web_password"),
        UP_FROM_PC_PASSWORD("up_from_pc_password"),
        SYNC_HASH_UPDATE("sync_hash_update"),
        MUSIC_FILE("music_list"),
        SCHEDULE_FILE("schedule.hly"),
        EVENTS_FILE("events.hly"),
        WORSHIP_FILE("worship.hly"),
        STAFF_FILE("staff.hly"),
        HISTORY_FILE("history.hly"),
        MEMBER_ROLE_FILE("staff-role.hly"),
        PROFILE_FILE("profiles.hly"),
        READY_MESSAGES_LIST("ready-messages.hly"),
        IS_FIRST_OPEN("is-first-open"),
        BIBLE_HISTORY("bible_history"),
        IMAGE_URI_LIST("image_uri_list"),
        MUSICS_MY_LIST("musics_my_list"),
        COMMUNICATION_PANEL_HELP_DISPLAYED("communication_panel_help_displayed"),
        CHAT_NOTIFICATION("chat-notification"),
        CHAT_USERNAME("chat-username"),
        READY_MESSAGES_ADD_POSITION_START("r-m-add-pos-start"),
        SERVER_IP("automatic"),
        LYRICS_ACTION_SELECT_SLIDE("lyrics_action_select_slide"),
        COLS_BOOKS_V("cols_books_v"),
        COLS_BOOKS_H("cols_books_h"),
        COLS_NUMBERS_V("cols_numbers_v"),
        COLS_NUMBERS_H("cols_numbers_h"),
        THEME_CHOOSER_LIST_APP_CHECKED("theme_chooser_list_app_checked"),
        DARK_THEME("dark_theme"),
        LANG_BIBLE_BOOKS("lang_bible_books"),
        SCHEDULE_SETTINGS_MEMBER_FILTER("schedule_set_member_filter"),
        SCHEDULE_SETTINGS_VIEW_MODE("schedule_set_view_mode"),
        SCHEDULE_SETTINGS_WORSHIP_FILTER("schedule_set_worship_filter"),
        VOLUME_CONTROL("set_volume_control"),
        VOLUME_CONTROL_ENUM("set_volume_control_enum"),
        DISPLAY_COMMENT("display_comment"),
        ACCESS_ID("access_id"),
        ENC_IV("enc_iv"),
        ENC_PUB_IV("enc_pub_iv"),
        ENC_B64("enc_b64"),
        WEB_SEARCH_FORMATTING("web_search_formatting"),
        SLIDES_ACTION("lyrics_action"),
        COMMENT_TEXT_COLOR("comment_text_color"),
        REMOVE_ADS("remove_ads"),
        REMOVE_ADS_TOKEN("remove_ads_token"),
        REMOVE_ADS_LAST_CHECK("remove_ads_last_check"),
        WEB_SEARCH_GOOGLE_INFO("web_search_google_info"),
        INTERSTITIAL_SETTINGS("interstitial_settings"),
        IMAGE_ADJUST_TYPE("image_adjust_type"),
        UID("uid");

        /**
         * Prefix for the static getKey and setKey, keeping arbitrary keys apart from the
         * constants' stored keys.
         */
        private static final String KEY_CUSTOM = "custom_";
        /**
         * The preference name, also the suffix of this constant's change-event name.
         */
        public final String key;

        EnumKeyList(String k) {
            key = k;
        }

        public String getKey(Context context, String def) {
            try {
                SharedPreferences sp = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                // Also returns def when the stored value has another type: getString on an int
                // entry throws ClassCastException, which is caught.
                return sp.getString(key, def);
            } catch (Exception ex) {
            }
            return def;
        }

        public int getIntKey(Context context, int def) {
            try {
                SharedPreferences sp = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                return sp.getInt(key, def);
            } catch (Exception ex) {
            }
            return def;
        }

        public boolean getBooleanKey(Context context, boolean def) {
            try {
                SharedPreferences sp = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                return sp.getBoolean(key, def);
            } catch (Exception ex) {
            }
            return def;
        }

        public void setKey(Context context, String value) {
            try {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString(key, value).apply();
            } catch (Exception ex) {
            } finally {
                // Fires in finally, so listeners get the value even when the write threw.
                fireOnchange(key, value);
            }
        }

        public void setIntKey(Context context, int value) {
            try {
                context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
            } catch (Exception ex) {
            } finally {
                fireOnchange(key, value);
            }
        }

        public void setBooleanKey(Context context, boolean value) {
            try {
                context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
            } catch (Exception ex) {
            } finally {
                fireOnchange(key, value);
            }
        }

        public static void load(Context context) {
            try {
                // Resets the book-list filter to "all" on every call.
                CHOOSER_BOOK_LIST.setKey(context, "all");
                // When PASSWORD_SEND_FILE has no value the getter returns the 40-character
                // default, which matches, and REMOTE_CONTROL_MEDIA_KEY's value is copied into it;
                // a stored value equal to that default is treated the same.
                if ("1234567890123456789012345678901234567890".equals(PASSWORD_SEND_FILE.getKey(context, "1234567890123456789012345678901234567890"))) {
                    PASSWORD_SEND_FILE.setKey(context, REMOTE_CONTROL_MEDIA_KEY.getKey(context, ""));
                }
            } catch (Exception ex) {
            }
        }

        public static String getKey(Context context, String key, String def) {
            try {
                SharedPreferences sp = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                return sp.getString(KEY_CUSTOM + key, def);
            } catch (Exception ex) {
            }
            return def;
        }

        public static void setKey(Context context, String key, String value) {
            try {
                context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString(KEY_CUSTOM + key, value).apply();
            } catch (Exception ex) {
            } finally {
                // The event uses key without the prefix, so setKey(context, "dark_theme", v)
                // writes "custom_dark_theme" but notifies DARK_THEME's onchange listeners.
                fireOnchange(key, value);
            }
        }

        public void onchange(IEventListener listener) {
            // Subscribes to the event fired by this constant's setters; fireOnchange passes the
            // new value as a String, Integer or Boolean depending on the setter.
            EventListener.add("EnumKeyList#onchange#" + key, listener);
        }

        public void onchangeWeak(View owner, IEventListener listener) {
            // Same event name, registered through EventListener.addWeak with owner.
            EventListener.addWeak("EnumKeyList#onchange#" + key, owner, listener);
        }

        private static void fireOnchange(String key, Object newValue) {
            // The event name must match the one built in onchange and onchangeWeak for listeners
            // to receive it.
            EventListener.fire("EnumKeyList#onchange#" + key, newValue);
        }
    }
}
