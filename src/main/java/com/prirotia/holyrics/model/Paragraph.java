/*
 * Holds one paragraph of slide text together with its formatting code, comment, per-line
 * formatting flags, boolean options, an integer table, a JSON extra string and a display modifier.
 * Text and comment are stored as whole strings. The split lines, the comment array and the merged
 * lines-with-comments are built lazily into transient caches on first read, and setText and
 * setComment drop them. Because those caches are transient, a deserialized paragraph rebuilds them
 * from the stored strings. All boolean options share one int, setBool01, which is read and written
 * through is01 and set01 with the MASK01 constants. The nested Line type carries one line's
 * content, its format flag and its comment flag, with helpers to build, compare and join line
 * arrays.
 */
package com.prirotia.holyrics.model;

import com.google.gson.JsonObject;
import com.prirotia.holyrics.model.pojo.StringBuilderHash;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.AttrsHTML;
import com.prirotia.holyrics.util.CommentUtils;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.HTMLUtils;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StyledUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Setters return this so calls can be chained, and most readers catch any exception and fall back
 * to an empty or default value instead of throwing.
 */
public class Paragraph implements Serializable {

    public static final String TOKEN_COMMENT_LINE = "//";
    /**
     * The leading newline means this token matches a comment marker only where it starts a line
     * after the first.
     */
    public static final String TOKEN_COMMENT_LINE_START = '\n' + TOKEN_COMMENT_LINE;
    public static final String TOKEN = "##";
    public static final String TOKEN_EXCLUDE_LINE = "--";
    /**
     * Inside a comment, this character splits it into several displayed comment lines; see
     * fillComments.
     */
    public static final char TOKEN_FORMATTING_FORCE_LINE_BREAK = '÷';
    /**
     * The text is quoted, so the pipes match literally instead of acting as regex alternation.
     */
    public static final Pattern PATTERN_COLUMNS = Pattern.compile(Pattern.quote(" || "));
    private static final long serialVersionUID = 1L;

    /**
     * Este valor é reinicializado para false quando lido pelo método
     * isSkipPaintAddInfoAndToFalse.
     */
    private transient boolean skipPaintAddInfo = false;

    /**
     * This class only stores, copies, returns and hashes this object; it never inspects it.
     */
    private Object source;

    /**
     * The parenthesised part of this code is its label, read by getFormattingLabel.
     */
    private String formatting;

    private String fontColor;

    private String text;
    /**
     * Holds text split on newlines; it stays null until loadLines runs and is reset by setText.
     */
    private transient Line[] textLines;
    /**
     * Holds the comment split by MusicUtils.COMMENT_LINE_SEPARATOR, with CommentUtils.removeHide
     * applied to each part; setText and setComment reset it.
     */
    private transient String[] commentArr;
    /**
     * Has one character per text line; an 'f' at a line's index marks that line as not a format
     * line, see isFormatLine.
     */
    private String formattingLines;
    /**
     * Holds comment lines and text lines merged in display order; loadLinesWithComment builds it.
     */
    private transient Line[] textLinesComment;

    private String comment;

    /**
     * Bit set of the MASK01 flags; each option owns one bit.
     */
    private int setBool01;
    /**
     * Indexed by EnumParagraphIntValues.index and read only through that enum.
     */
    private int[] intArray;
    /**
     * Indice pertencente ao Slide de quando este objeto Paragraph foi criado.
     */
    private int slideIndex;

    /**
     * Null means unset, and isBreakLine reads it as false; getBreakLine exposes the null.
     */
    private Boolean breakLine;

    /**
     * Stores a JSON object as text, and extraObj caches its parsed form; setExtra and removeExtra
     * write both.
     */
    private String extra;
    private transient JsonObject extraObj;

    /**
     * Holds one of the Presentation.MODIFIER constants; isModified compares it against
     * MODIFIER_NONE.
     */
    private int modifier;

    /**
     * Each MASK01 value is a single bit of setBool01.
     */
    public static final int MASK01_FORCE_FORMATTING = 1;
    public static final int MASK01_FORCE_BREAK_LINE = 2;
    public static final int MASK01_PAINT_MARGIN = 4;
    public static final int MASK01_FORCE_SHOW_COMMENT = 8;
    public static final int MASK01_FORCE_UPPER_CASE = 16;
    public static final int MASK01_FORCE_HTML_MODE = 32;
    public static final int MASK01_FORCE_HTML_BREAK_LINE = 64;
    public static final int MASK01_TITLE_AND_ARTIST_BREAK_LINE = 128;
    public static final int MASK01_MUSIC_AUTOMATIC_SHOW = 256;
    public static final int MASK01_MULTIPLE_LAYER = 512;
    public static final int MASK01_CUSTOM_BACKGROUND = 1024;

    public static final int MASK01_CONDITIONAL_BACKGROUND = 2048;

    public static final int MASK01_CAN_APPLY_ONLINE_STYLE = 4096;

    public static final int MASK01_DISPLAY_COPYRIGHT = 8192;

    public static final int MASK01_SEPARATOR_OR_END = 16384;

    public static final int MASK01_PROJECTION = 32768;

    /**
     * Main constructor, to which the other constructors pass a null source and empty strings; all
     * caches start null and are built on first read.
     */
    public Paragraph(Object source, String texto, String formatação) {
        this.source = source;
        text = texto;
        formatting = formatação;
        fontColor = "";
        formattingLines = "";
        // Sized to the number of enum constants, so every constant's index is in range.
        intArray = new int[EnumParagraphIntValues.VALUES.length];
        // Set to -1 until setSlideIndex records the slide this paragraph came from.
        slideIndex = -1;
        comment = "";
        // A null extra makes getExtra return its default without parsing anything.
        extra = null;
        modifier = Presentation.MODIFIER_NONE;
    }

    public Paragraph(String texto, String formatação) {
        this(null, texto, formatação);
    }

    public Paragraph(String texto) {
        this(null, texto, "");
    }

    public Paragraph() {
        this(null, "", "");
    }

    public static Paragraph create(Object source, String texto, String formatação) {
        return new Paragraph(source, texto, formatação);
    }

    public static Paragraph create(String texto, String formatação) {
        return new Paragraph(texto, formatação);
    }

    public static Paragraph create(String texto) {
        return new Paragraph(texto);
    }

    public static Paragraph create() {
        return new Paragraph();
    }

    /**
     * Copies every stored field into a new paragraph and shares the cached textLines,
     * textLinesComment and commentArr arrays by reference. intArray is passed through
     * ArrayUtils.copy. extraObj and slideLabel are not copied, so the clone rebuilds them on first
     * use. Since setText and setComment replace the cache references instead of changing them,
     * resetting one object's caches leaves the other's untouched.
     */
    public Paragraph getClone() {
        Paragraph p = create();
        p.source = source;
        p.text = text;
        p.fontColor = fontColor;
        p.setBool01 = setBool01;
        p.textLines = textLines;
        p.textLinesComment = textLinesComment;
        p.commentArr = commentArr;
        p.formatting = formatting;
        p.formattingLines = formattingLines;

        p.skipPaintAddInfo = skipPaintAddInfo;
        p.intArray = ArrayUtils.copy(intArray);
        p.slideIndex = slideIndex;
        p.comment = comment;
        p.breakLine = breakLine;

        p.extra = extra;
        p.modifier = modifier;
        return p;
    }

    /**
     * Sets or clears the bits of n in setBool01. Example: with setBool01 = 3, set01(4, true) gives
     * 3 | 4 = 7, and set01(2, false) then gives 7 & ~2 = 5.
     */
    private void set01(int n, boolean bool) {
        if (bool) {
            setBool01 = n | setBool01;
        } else {
            setBool01 = (~n) & setBool01;
        }
    }

    /**
     * Returns true if any bit of n is set; with the single-bit MASK01 constants this reads one
     * flag.
     */
    private boolean is01(int n) {
        return (n & setBool01) != 0;
    }

    /**
     * Each line takes its format flag from formattingLines at the same index. Empty text still
     * yields one empty line, because splitting an empty string gives one element, while trailing
     * empty lines are dropped by String.split.
     */
    private void loadLines() {
        try {
            String[] arr = getText().split("\n");
            textLines = new Line[arr.length];
            for (int i = 0; i < arr.length; i++) {
                textLines[i] = new Line(arr[i], isFormatLine(i));
            }
        } catch (Exception e) {
            assert true;
        }
    }

    /**
     * An empty comment splits into one empty string, and trailing empty parts are dropped, so this
     * array can be shorter or longer than textLines.
     */
    private void loadCommentArr() {
        try {
            String commentStr = getComment();
            commentArr = commentStr.split(MusicUtils.COMMENT_LINE_SEPARATOR);
            for (int i = 0; i < commentArr.length; i++) {
                commentArr[i] = CommentUtils.removeHide(commentArr[i]);
            }
        } catch (Exception e) {
            commentArr = new String[0];
        }
    }

    /**
     * Comment i is placed just before text line i when it is non-empty, and comments past the last
     * text line are appended at the end even when empty. Example: lines A, B with comments x, "",
     * y give comment x, A, B, comment y. Both source caches are loaded first if needed.
     */
    private void loadLinesWithComment() {
        try {
            if (textLines == null) {
                loadLines();
            }

            if (commentArr == null) {
                loadCommentArr();
            }
            List<Line> list = new ArrayList<>((textLines.length + commentArr.length) * 2);
            for (int i = 0; i < textLines.length; i++) {
                if (i < commentArr.length) {
                    if (!commentArr[i].isEmpty()) {
                        fillComments(list, commentArr[i]);
                    }
                }
                // A new Line is built from the content instead of reusing the cached one, so this
                // cache never holds the Line objects of textLines.
                list.add(new Line(textLines[i].content, isFormatLine(i)));

            }
            for (int i = textLines.length; i < commentArr.length; i++) {
                fillComments(list, commentArr[i]);
            }

            textLinesComment = list.toArray(new Line[list.size()]);
        } catch (Exception e) {
            assert true;
        }
    }

    /**
     * Adds str as one comment line, or as one comment line per piece when it contains the
     * force-line-break character. Example: "a÷b" adds comments "a" and "b", while "a÷" adds only
     * "a" because String.split drops trailing empty pieces.
     */
    public static void fillComments(List<Line> list, String str) {
        try {
            if (str.indexOf(TOKEN_FORMATTING_FORCE_LINE_BREAK) < 0) {
                list.add(Line.comment(str));
            } else {
                for (String s : str.split(String.valueOf(TOKEN_FORMATTING_FORCE_LINE_BREAK))) {
                    list.add(Line.comment(s));
                }
            }
        } catch (Exception e) {
            assert true;
        }
    }

    /**
     * Returns clones, so callers can change the lines without touching the cache; if loading fails
     * it returns a single empty line.
     */
    public Line[] getLines() {
        try {
            if (textLines == null) {
                loadLines();
            }
            Line[] p = new Line[textLines.length];
            for (int i = 0; i < textLines.length; i++) {
                p[i] = textLines[i].getClone();
            }
            return p;
        } catch (Exception e) {
            return new Line[]{Line.empty()};
        }
    }

    /**
     * Unlike getLines, this returns the cached Line itself, so changes made to it alter the cache
     * until setText resets it; an out-of-range index gives null.
     */
    public Line getLine(int index) {
        try {
            if (textLines == null) {
                loadLines();
            }
            if (index >= 0 && index < textLines.length) {
                return textLines[index];
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like getLine but never returns null, since an out-of-range index yields a fresh empty
     * line.
     */
    public Line getLineSafeNull(int index) {
        Line l = getLine(index);
        if (l == null) {
            return Line.empty();
        }
        return l;
    }

    /**
     * Returns null for an empty comment array, and also for an out-of-range index through the
     * caught exception.
     */
    public String getComment(int index) {
        try {
            if (commentArr == null) {
                loadCommentArr();
            }
            if (commentArr.length == 0) {
                return null;
            }
            return commentArr[index];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the merged cache on first use and returns clones of its lines, or one empty line if
     * building fails.
     */
    public Line[] getLinesWithComment() {
        try {
            if (textLinesComment == null) {
                loadLinesWithComment();
            }
            Line[] p = new Line[textLinesComment.length];
            for (int i = 0; i < textLinesComment.length; i++) {
                p[i] = textLinesComment[i].getClone();
            }
            return p;
        } catch (Exception e) {
            return new Line[]{Line.empty()};
        }
    }

    /**
     * Returns a new array, so callers can replace its elements without changing the cache.
     */
    public String[] getCommentArray() {
        try {
            if (commentArr == null) {
                loadCommentArr();
            }
            String[] p = new String[commentArr.length];
            for (int i = 0; i < commentArr.length; i++) {
                p[i] = commentArr[i];
            }
            return p;
        } catch (Exception e) {
            return new String[]{""};
        }
    }

    public String getText() {
        return text == null ? "" : text;
    }

    /**
     * Drops every line and comment cache so the next read rebuilds them from the new text;
     * formattingLines is left as it is.
     */
    public Paragraph setText(String text) {
        textLines = null;
        textLinesComment = null;
        commentArr = null;
        this.text = text;
        return this;
    }

    public int getSlideIndex() {
        return slideIndex;
    }

    public Paragraph setSlideIndex(int slideIndex) {
        this.slideIndex = slideIndex;
        return this;
    }

    public Object getSource() {
        return source;
    }

    public Paragraph setSource(Object source) {
        this.source = source;
        return this;
    }

    public String getFontColor() {
        return StrUtils.notNull(fontColor);
    }

    public Paragraph setFontColor(String fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public boolean isForceFormatting() {
        return is01(MASK01_FORCE_FORMATTING);
    }

    public Paragraph setForceFormatting(boolean forceFormatting) {
        set01(MASK01_FORCE_FORMATTING, forceFormatting);
        return this;
    }

    public String getFormatting() {
        return formatting == null ? "" : formatting;
    }

    /**
     * Formatting counts as active only when the force-formatting flag is set; the contents of the
     * formatting string do not matter here.
     */
    public boolean isFormatting() {
        return isForceFormatting();
    }

    /**
     * Retorna vazio se isFormatting for falso. Se a formatação contiver a
     * letra P (maiúscula ou minúscula) fora dos parênteses, retorna apenas o
     * rótulo entre parênteses (ou vazio se não houver rótulo); caso contrário,
     * retorna a formatação inteira.
     *
     * @return a formatação para apresentação.
     */
    public String getFormattingToPresentation() {
        if (isFormatting() == false) {
            return "";
        }
        String f = getFormatting();
        String label = getFormattingLabel();
        char[] chars = f.toCharArray();
        int p = 0;

        /**
         * Verificar se existe a letra P fora dos parênteses.
         */
        int indexOf1 = f.indexOf('(');
        // With no parentheses both indexes are -1, so nothing is skipped and the whole string is
        // scanned. Example: in "P1(Coro)" the P at 0 lies outside 2..7, so the method returns '('
        // + label + ')'. In "V1(P)" the only P sits inside the parentheses, so "V1(P)" is returned
        // unchanged.
        int indexOf2 = f.lastIndexOf(')');
        for (int i = 0, len = chars.length; i < len; ++i) {
            if (i >= indexOf1 && i <= indexOf2) {
                continue;
            }
            char c = chars[i];
            if (c == 'P' || c == 'p') {
                p = 1;
                break;
            }
        }

        if (p == 0) {
            return f;
        }
        /**
         * Existe um P fora dos parênteses: retorna apenas o rótulo.
         */
        return label.isEmpty() ? "" : ('(' + label + ')');

    }

    /**
     * Cuts the span from the first '(' to the last ')' out of the presentation formatting.
     * Example: "V1(Coro)" becomes "V1". With no '(', or with the last ')' before the first '(',
     * the string comes back as is.
     */
    public String getFormattingToPresentationWithoutLabel() {
        try {
            final String FORMATTING = getFormattingToPresentation();
            int indexLabelBegin = FORMATTING.indexOf('(');
            if (indexLabelBegin < 0) {
                return FORMATTING;
            }
            int indexLabelEnd = FORMATTING.lastIndexOf(')');
            if (indexLabelEnd < indexLabelBegin) {
                return FORMATTING;
            }
            return FORMATTING.substring(0, indexLabelBegin) + FORMATTING.substring(indexLabelEnd + 1);
        } catch (Exception e) {
            return "";
        }
    }

    public Paragraph setFormatting(String formatting) {
        this.formatting = formatting;
        return this;
    }

    public String getFormattingLines() {
        return formattingLines;
    }

    public Paragraph setFormattingLines(String formattingLines) {
        this.formattingLines = StrUtils.notNull(formattingLines);
        return this;
    }

    public String getComment() {
        return comment == null ? "" : comment;
    }

    public boolean isCommentEmpty() {
        try {
            for (int i = 0, len = comment.length(); i < len; ++i) {
                if (comment.charAt(i) != '\u00a6') {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Only the comment-based caches are dropped, since textLines does not depend on the comment.
     */
    public Paragraph setComment(String comment) {
        this.comment = StrUtils.notNull(comment);
        textLinesComment = null;
        commentArr = null;
        return this;
    }

    /**
     * Reads the current formattingLines, but textLines is rebuilt only after setText, so a later
     * setFormattingLines does not change lines already cached.
     */
    private boolean isFormatLine(int index) {
        return isFormatLine(formattingLines, index);
    }

    public boolean isForceBreakLine() {
        return is01(MASK01_FORCE_BREAK_LINE);
    }

    public Paragraph setForceBreakLine(boolean forceBreakLine) {
        set01(MASK01_FORCE_BREAK_LINE, forceBreakLine);
        return this;
    }

    /**
     * Delegates to the enum, which returns 1 for a slot outside intArray.
     */
    public int getInt(EnumParagraphIntValues v) {
        return v.getInt(this);
    }

    public Paragraph setInt(EnumParagraphIntValues v, int value) {
        return v.setInt(this, value);
    }

    /**
     * Reads and clears the flag under one lock, so of several callers only one sees a given true
     * value.
     */
    public synchronized boolean isSkipPaintAddInfoAndToFalse() {
        boolean ret = skipPaintAddInfo;
        skipPaintAddInfo = false;
        return ret;
    }

    public synchronized boolean isSkipPaintAddInfo() {
        return skipPaintAddInfo;
    }

    public Paragraph setSkipPaintAddInfo(boolean skipPaintAddInfo) {
        this.skipPaintAddInfo = skipPaintAddInfo;
        return this;
    }

    public boolean isPaintMargin() {
        return is01(MASK01_PAINT_MARGIN);
    }

    public Paragraph setPaintMargin(boolean paintMargin) {
        set01(MASK01_PAINT_MARGIN, paintMargin);
        return this;
    }

    public boolean isForceShowComment() {
        return is01(MASK01_FORCE_SHOW_COMMENT);
    }

    public Paragraph setForceShowComment(boolean forceShowComment) {
        set01(MASK01_FORCE_SHOW_COMMENT, forceShowComment);
        return this;
    }

    public boolean isForceUpperCase() {
        return is01(MASK01_FORCE_UPPER_CASE);
    }

    public Paragraph setForceUpperCase(boolean forceUpperCase) {
        set01(MASK01_FORCE_UPPER_CASE, forceUpperCase);
        return this;
    }

    /**
     * Identifica se é necessário quebrar a linha.
     *
     * @return null se não houver, verdadeiro ou falso se a quebra de linha
     *         deve ser feita.
     */
    public Boolean getBreakLine() {
        return breakLine;
    }

    /**
     * Retorna se a quebra de linha deve ser feita.
     *
     * @return false se não houver valor definido.
     */
    public boolean isBreakLine() {
        try {
            Boolean ret = breakLine;
            return ret == null ? false : ret;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Identifica se é necessário quebrar a linha.
     *
     * @param breakLine verdadeiro ou falso se a quebra de linha deve ser
     *                  feita.
     * @return o próprio objeto
     */
    public Paragraph setBreakLine(boolean breakLine) {
        this.breakLine = breakLine;
        return this;
    }

    /**
     * Decided from the text itself by StyledUtils, independently of the force-HTML flag.
     */
    public boolean isHTMLMode() {
        try {
            return StyledUtils.isStyled(text);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isForceHTMLMode() {
        return is01(MASK01_FORCE_HTML_MODE);
    }

    public Paragraph setForceHTMLMode(boolean forceHTMLMode) {
        set01(MASK01_FORCE_HTML_MODE, forceHTMLMode);
        return this;
    }

    public boolean isForceHTMLBreakLine() {
        return is01(MASK01_FORCE_HTML_BREAK_LINE);
    }

    public Paragraph setForceHTMLBreakLine(boolean forceHTMLBreakLine) {
        set01(MASK01_FORCE_HTML_BREAK_LINE, forceHTMLBreakLine);
        return this;
    }

    public Paragraph setTitleAndArtistBreakLine(boolean titleAndArtistBreakLine) {
        set01(MASK01_TITLE_AND_ARTIST_BREAK_LINE, titleAndArtistBreakLine);
        return this;
    }

    public boolean isTitleAndArtistBreakLine() {
        return is01(MASK01_TITLE_AND_ARTIST_BREAK_LINE);
    }

    // EXTRA (JSON)
    public String getExtra(String key, String def) {
        // Parses extra once into extraObj and reuses it afterwards. An empty extra, a parse
        // failure, a missing key or a value Gson cannot return as a string all yield def.
        try {
            if (extra == null || extra.isEmpty()) {
                return def;
            }

            if (extraObj == null) {
                extraObj = GsonUtils.GSON.fromJson(extra, JsonObject.class);
            }

            if (!extraObj.has(key)) {
                return def;
            } else {
                return extraObj.get(key).getAsString();
            }
        } catch (Exception e) {
            return def;
        }
    }

    public String getExtra(String key) {
        return getExtra(key, "");
    }

    public Paragraph setExtra(String key, String value) {
        // Exceptions are swallowed, so a failed parse leaves extra as it was and the call still
        // returns this.
        try {
            if (extraObj == null) {
                // A null or empty extra starts a new object instead of being parsed.
                extraObj = (extra == null || extra.isEmpty()) ? new JsonObject() : GsonUtils.GSON.fromJson(extra, JsonObject.class);
            }

            extraObj.addProperty(key, value);

            // Rewrites extra from the object so the serialized string and the cache stay in step.
            extra = extraObj.toString();
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * With no extra stored there is nothing to remove, so nothing is parsed; otherwise the key is
     * removed and extra is rewritten.
     */
    public Paragraph removeExtra(String key) {
        try {
            if (extra == null || extra.isEmpty()) {
                return this;
            }

            if (extraObj == null) {
                extraObj = GsonUtils.GSON.fromJson(extra, JsonObject.class);
            }

            extraObj.remove(key);
            extra = extraObj.toString();
        } catch (Exception e) {
        }
        return this;
    }

    public int getModifier() {
        return modifier;
    }

    public Paragraph setModifier(int modifier) {
        this.modifier = modifier;
        return this;
    }

    /**
     * Returns true for any modifier value above MODIFIER_NONE, not only the three tested below.
     */
    public boolean isModified() {
        return modifier > Presentation.MODIFIER_NONE;
    }

    public boolean isModifierWallpaper() {
        return modifier == Presentation.MODIFIER_WALLPAPER;
    }

    public boolean isModifierBlank() {
        return modifier == Presentation.MODIFIER_BLANK;
    }

    public boolean isModifierBlack() {
        return modifier == Presentation.MODIFIER_BLACK;
    }

    @Override
    public String toString() {
        return getText();
    }

    /**
     * Joins with ':' the text, source, both formatting views, flag bits, line flags, int array,
     * slide index, comment, break-line value, HTML mode, extra and modifier. fontColor and the
     * transient fields are not appended.
     */
    public String hash() {
        StringBuilderHash sb = new StringBuilderHash(4096);
        sb.append(getText()).append(':').appendObj(getSource()).append(':')
                .append(getFormattingToPresentation()).append(':')
                .append(getFormatting()).append(':').append(setBool01).append(':')
                .append(getFormattingLines()).append(':').append(Arrays.toString(intArray)).append(':')
                .append(getSlideIndex()).append(':').append(getComment()).append(':')
                .append(isBreakLine()).append(':').append(isHTMLMode()).append(':')
                .appendObj(extra).append(':').appendObj(getModifier());

        return sb.toString();
    }

    /**
     * The label is whatever StrUtils.extract returns between '(' and ')' of the formatting.
     */
    public String getFormattingLabel() {
        return StrUtils.extract(getFormatting(), '(', ')');
    }

    public boolean isAutomaticShow() {
        return is01(MASK01_MUSIC_AUTOMATIC_SHOW);
    }

    public Paragraph setAutomaticShow(boolean automaticShow) {
        set01(MASK01_MUSIC_AUTOMATIC_SHOW, automaticShow);
        return this;
    }

    public boolean isMultipleLayer() {
        return is01(MASK01_MULTIPLE_LAYER);
    }

    public Paragraph setMultipleLayer(boolean multipleLayer) {
        set01(MASK01_MULTIPLE_LAYER, multipleLayer);
        return this;
    }

    public boolean isCustomBackground() {
        return is01(MASK01_CUSTOM_BACKGROUND);
    }

    public Paragraph setCustomBackground(boolean customBackground) {
        set01(MASK01_CUSTOM_BACKGROUND, customBackground);
        return this;
    }

    public boolean isConditionalBackground() {
        return is01(MASK01_CONDITIONAL_BACKGROUND);
    }

    public Paragraph setConditionalBackground(boolean conditionalBackground) {
        set01(MASK01_CONDITIONAL_BACKGROUND, conditionalBackground);
        return this;
    }

    public boolean isCanApplyOnlineStyle() {
        return is01(MASK01_CAN_APPLY_ONLINE_STYLE);
    }

    public Paragraph setCanApplyOnlineStyle(boolean canApplyOnlineStyle) {
        set01(MASK01_CAN_APPLY_ONLINE_STYLE, canApplyOnlineStyle);
        return this;
    }

    public boolean isDisplayCopyright() {
        return is01(MASK01_DISPLAY_COPYRIGHT);
    }

    public Paragraph setDisplayCopyright(boolean displayCopyright) {
        set01(MASK01_DISPLAY_COPYRIGHT, displayCopyright);
        return this;
    }

    public boolean isSeparatorOrEnd() {
        return is01(MASK01_SEPARATOR_OR_END);
    }

    public Paragraph setSeparatorOrEnd(boolean separatorOrEnd) {
        set01(MASK01_SEPARATOR_OR_END, separatorOrEnd);
        return this;
    }

    public boolean isProjection() {
        return is01(MASK01_PROJECTION);
    }

    public Paragraph setProjection(boolean projection) {
        set01(MASK01_PROJECTION, projection);
        return this;
    }

    /**
     * Built once from the formatting label; setFormatting does not clear it, so a label read
     * before a formatting change keeps its old value.
     */
    private transient SlideLabel slideLabel;

    public SlideLabel getSlideLabel() {
        if (slideLabel == null) {
            loadSlideLabel();
        }
        return slideLabel;
    }

    private void loadSlideLabel() {
        String label = getFormattingLabel();
        slideLabel = new SlideLabel(label);
    }

    /**
     * Represents one displayed line with its content, its format flag and whether it is a comment;
     * contentHTML caches its HTML form.
     */
    public static class Line {

        private String content;
        private transient String contentHTML;
        private boolean formatLine;
        private boolean comment;

        public Line(String content, boolean formatLine) {
            this.content = content;
            this.formatLine = formatLine;
        }

        /**
         * Lines created here are format lines and not comments.
         */
        public static Line create(String content) {
            return new Line(content, true);
        }

        /**
         * Comment lines are never format lines.
         */
        public static Line comment(String content) {
            return new Line(content, false).setComment(true);
        }

        public static Line create() {
            return new Line("", true);
        }

        public String getContent() {
            return content == null ? "" : content;
        }

        /**
         * Synchronized on the line so the lazily built HTML is computed and read as one step. A
         * leading space becomes &nbsp; so it is not collapsed in HTML.
         */
        public String getContentHTML() {
            synchronized (this) {
                if (contentHTML == null) {
                    // Markup is removed by AttrsHTML.extractText before spaces are escaped.
                    String c = AttrsHTML.extractText(getContent());
                    contentHTML = HTMLUtils.safeSpaces(c.startsWith(" ") ? "&nbsp;" + c.substring(1) : c);
                    contentHTML = HTMLUtils.safeSpaces(contentHTML);
                }
                return contentHTML;
            }
        }

        /**
         * Clears the HTML cache under the same lock getContentHTML uses, so the next call rebuilds
         * it from the new content.
         */
        public Line setContent(String content) {
            this.content = content;
            synchronized (this) {
                this.contentHTML = null;
            }
            return this;
        }

        public boolean isFormatLine() {
            return formatLine;
        }

        public Line setFormatLine(boolean formatLine) {
            this.formatLine = formatLine;
            return this;
        }

        public boolean isComment() {
            return comment;
        }

        public Line setComment(boolean comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Copies the cached HTML too, so the clone does not need to rebuild it.
         */
        public Line getClone() {
            Line l = new Line(content, formatLine);
            l.comment = comment;
            l.contentHTML = contentHTML;
            return l;
        }

        @Override
        public String toString() {
            return getContent();
        }

        public static Line empty() {
            return Line.create("");
        }

        /**
         * A negative len gives an empty array.
         */
        public static Line[] empty(int len) {
            len = Math.max(len, 0);
            Line[] arr = new Line[len];
            for (int i = 0; i < len; ++i) {
                arr[i] = empty();
            }
            return arr;
        }

        public void toUpperCase() {
            content = getContent().toUpperCase();
        }

        public boolean isEmpty() {
            try {
                return content.isEmpty();
            } catch (Exception e) {
                return true;
            }
        }

        /**
         * An index past the end or a null content leaves the content unchanged, because the
         * exception is swallowed.
         */
        public void substring(int index) {
            try {
                content = content.substring(index);
            } catch (Exception e) {
                assert true;
            }
        }

        /**
         * Each piece keeps this line's formatLine, but its comment flag starts false in the new
         * Line. An invalid regex falls back to one empty line.
         */
        public Line[] split(String regex) {
            try {
                String[] arr = getContent().split(regex);
                Line[] lines = new Line[arr.length];
                for (int i = 0, len = arr.length; i < len; ++i) {
                    lines[i] = new Line(arr[i], formatLine);
                }
                return lines;
            } catch (Exception e) {
                return new Line[]{empty()};
            }
        }

        /**
         * Every created line is a format line; a null varargs array ends in the catch and returns
         * one empty line.
         */
        public static Line[] array(String... lines) {
            try {
                Line[] ret = new Line[lines.length];
                for (int i = 0, len = lines.length; i < len; ++i) {
                    ret[i] = create(lines[i]);
                }
                return ret;
            } catch (Exception e) {
                return new Line[]{empty()};
            }
        }

        public static List<Line> list(String... lines) {
            List<Line> ret = new ArrayList<>(lines.length + 4);
            try {
                for (String s : lines) {
                    ret.add(create(s));
                }
            } catch (Exception e) {
                assert true;
            }
            return ret;
        }

        /**
         * Two nulls are equal and one null is not. Otherwise content, format flag and comment flag
         * must all match; contentHTML is ignored.
         */
        public static boolean equals(Line a, Line b) {
            if (a == null || b == null) {
                return a == null && b == null;
            }
            return Objects.equals(a.content, b.content)
                    && Objects.equals(a.formatLine, b.formatLine)
                    && a.comment == b.comment;
        }

        /**
         * Compares element by element, using the same null rule as for single lines.
         */
        public static boolean equals(Line[] a, Line[] b) {
            if (a == null || b == null) {
                return a == null && b == null;
            }
            if (a.length != b.length) {
                return false;
            }
            for (int i = 0, len = a.length; i < len; ++i) {
                if (!equals(a[i], b[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Joins the lines with '\n' and prefixes comment lines with TOKEN_COMMENT_LINE when
         * useCommentToken is set. Example: a plain "a" and a comment "b" give "a\n//b".
         */
        public static String toString(boolean useCommentToken, Line... lines) {
            if (lines == null || lines.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder(2048);
            for (int i = 0; i < lines.length; ++i) {
                if (i > 0) {
                    sb.append('\n');
                }
                if (useCommentToken && lines[i].isComment()) {
                    sb.append(TOKEN_COMMENT_LINE);
                }
                sb.append(lines[i].getContent());
            }
            return sb.toString();
        }

        public static String toString(Line... lines) {
            return toString(false, lines);
        }

        /**
         * Produces the same output as the array form, but for a list.
         */
        public static String toString(List<Line> list, boolean useCommentToken) {
            if (list == null || list.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder(2048);
            for (int i = 0; i < list.size(); ++i) {
                if (i > 0) {
                    sb.append('\n');
                }
                if (useCommentToken && list.get(i).isComment()) {
                    sb.append(TOKEN_COMMENT_LINE);
                }
                sb.append(list.get(i).getContent());
            }
            return sb.toString();
        }

        public void trimEnd() {
            try {
                content = StrUtils.trimEnd(content);
            } catch (Exception e) {
                assert true;
            }
        }

    }

    /**
     * Returns false only when formattingLines has 'f' at index; a null or empty string, or an
     * index past its end, means true. Example: "fnf" gives false at 0 and 2, and true at 1 and at
     * 5.
     */
    public static boolean isFormatLine(String formattingLines, int index) {
        try {
            return formattingLines == null || formattingLines.isEmpty() ? true : formattingLines.charAt(index) != 'f';
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Styled text is reduced to plain text first. An empty resume becomes a single space, so
     * non-empty text never yields an empty string.
     */
    public String getResumeOneLine(int maxLen) {
        String text = getText();
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (StyledUtils.isStyled(text)) {
            text = AttrsHTML.extractText(text);
        }
        String resume = MusicUtils.getResume(text, maxLen);
        return resume.isEmpty() ? " " : resume;
    }

    /**
     * Names the slots of each paragraph's intArray; index is the slot number.
     */
    public static enum EnumParagraphIntValues {

        COUNTDOWN_FONT_TIME_SIZE(0);

        public final int index;

        /**
         * Caches values(), which returns a new array on every call, and is read by the Paragraph
         * constructor to size intArray.
         */
        protected final static EnumParagraphIntValues[] VALUES = EnumParagraphIntValues.values();

        EnumParagraphIntValues(int i) {
            index = i;
        }

        /**
         * Returns 1 for a slot outside the array.
         */
        public int getInt(int[] arr) {
            if (index >= 0 && index < arr.length) {
                return arr[index];
            } else {
                return 1;
            }
        }

        /**
         * A write to an out-of-range slot is dropped without error, and p is returned for
         * chaining.
         */
        public Paragraph setInt(Paragraph p, int value) {
            if (index >= 0 && index < p.intArray.length) {
                p.intArray[index] = value;
            }
            return p;
        }

        public int getInt(Paragraph p) {
            return getInt(p.intArray);
        }
    }

}
