/*
 * Models a titled set of slides with an id, a creation time, a theme id and a params map. The map
 * backs the folder and user-styled values through the IMapParams helpers. The slide list is
 * guarded by the instance's monitor and handed out only as copies. getParagraphs splits each
 * slide's text into lines, treating lines that start with // as comments. equals and hashCode use
 * only the id, while equals2 compares title, slide contents and theme.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.model.pojo.Line;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.util.AttrsHTML;
import com.prirotia.holyrics.util.SlidesUtils;
import com.prirotia.pojo.IFolderItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Slides implements Serializable, IMapParams, IFolderItem {

    private static final long serialVersionUID = 1L;

    /**
     * A shared marker instance with a fixed id; isBlank checks any Slides against it by id.
     */
    public static final Slides BLANK = new Slides().setID("7b262e94-240a-4afc-a320-054eac86cf79");

    private String id;
    private long creation;
    private String title = "";
    /**
     * Search form of the title, read through getTitleToSearch; no setter is shown.
     */
    private String title2 = "";
    private List<SlideItem> slides;
    private Long theme;
    private long modifiedTime;
    /**
     * Holds Object values for serialization; getMapParams exposes this same map typed as
     * Serializable values.
     */
    private Map<String, Object> mapParams;

    private transient Map<String, Serializable> mapParamsFix;

    public Slides(String id) {
        this.slides = new ArrayList<>();
        this.id = id;
        // getCreation replaces a value of zero or below with the current time, for example a 0
        // read from stored data.
        creation = System.currentTimeMillis();
    }

    public Slides() {
        this("");
    }

    /**
     *
     * @return Identificador único
     */
    public String getID() {
        return id == null ? "" : id;
    }

    public Slides setID(String id) {
        this.id = id;
        return this;
    }

    /**
     *
     * @return Millis da criação
     */
    public long getCreation() {
        if (creation <= 0) {
            creation = System.currentTimeMillis();
        }
        return creation;
    }

    /**
     *
     * @return Nome do slide
     */
    public String getTitle() {
        return (title == null) ? "" : title;
    }

    public Slides setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitleToSearch() {
        return title2 == null ? "" : title2;
    }

    public Slides setSlides(List<SlideItem> lst) {
        // Locks the same monitor as getSlides, so a reader never sees the list half replaced.
        synchronized (this) {
            this.slides.clear();
            this.slides.addAll(lst);
        }
        return this;
    }

    /**
     *
     * @return Slides
     */
    public List<SlideItem> getSlides() {
        synchronized (this) {
            return new ArrayList<>(slides);
        }
    }

    public Long getTheme() {
        return theme;
    }

    public Slides setTheme(Long theme) {
        this.theme = theme;
        return this;
    }

    public boolean equals2(Slides o) {
        if (o == null) {
            return false;
        }
        try {
            if (!Objects.equals(this.title, o.title)) {
                return false;
            }

            // Slides are compared by count and then pair by pair with SlideItem.equals2, so order
            // matters. The id is ignored, and any exception, such as from a null item, gives
            // false.
            if (this.slides.size() != o.slides.size()) {
                return false;
            }
            for (int i = 0; i < this.slides.size(); i++) {
                if (!this.slides.get(i).equals2(o.slides.get(i))) {
                    return false;
                }
            }

            return Objects.equals(this.theme, o.theme);

        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Slides) {
            Slides o = (Slides) obj;
            return Objects.equals(o.id, this.id);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id) + 427;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // slides can deserialize as null, so it is recreated to keep later calls from throwing.
        if (slides == null) {
            slides = new ArrayList<>();
        }
    }

    public boolean isBlank() {
        // A Slides with a null id returns false here.
        return BLANK.id.equals(this.id);
    }

    public String getFullTextToView(boolean withComments) {
        return SlidesUtils.getFullTextToView(this, withComments);
    }

    public List<ParagraphApp> getParagraphs(boolean withComments) {
        List<ParagraphApp> list = new ArrayList<>();
        try {
            List<SlideItem> slidesObj = getSlides();
            boolean isUserStyled = isUserStyled();
            for (int i = 0; i < slidesObj.size(); i++) {
                ParagraphApp pag = new ParagraphApp();
                String content = slidesObj.get(i).getContent();
                if(isUserStyled) {
                    // User-styled content gets a second extraction pass through
                    // AttrsHTML.extractTextUserStyled.
                    content = AttrsHTML.extractTextUserStyled(content);
                }
                String[] lines = content.split("\n");
                for (String c : lines) {
                    // Lines starting with // are comments. They are dropped unless withComments is
                    // set; if it is, they are kept without the two slashes and flagged true. For
                    // example, "//intro" becomes Line("intro", true).
                    if (!c.startsWith("//")) {
                        Line l = new Line(c, false);
                        pag.lines.add(l);
                    } else if (withComments) {
                        Line l = new Line(c.substring(2), true);
                        pag.lines.add(l);
                    }
                }
                list.add(pag);
            }
        } catch (Exception e) {
        }
        // If an exception occurs, the paragraphs built up to that point are returned.
        return list;
    }

    public List<String> getSlidesAsString(boolean withComments) {
        List<String> list = new ArrayList<>();
        getParagraphs(withComments).forEach((p) -> list.add(p.toString()));
        return list;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    private static final String KEY_PARAM_FOLDER = "folder";
    private static final String KEY_USER_STYLED = "user_styled";

    private Map<String, ?> getMapParamsObj() {
        if (this.mapParams == null) {
            this.mapParams = new HashMap<>();
        }
        return this.mapParams;
    }

    @Override
    public Map<String, Serializable> getMapParams() {
        if (this.mapParamsFix == null) {
            // An unchecked cast of the same map object, so writes through either view change the
            // serialized field. The cast view is cached in a transient field.
            this.mapParamsFix = (Map<String, Serializable>) getMapParamsObj();
        }
        return this.mapParamsFix;
    }

    @Override
    public String getFolder() {
        return getS(KEY_PARAM_FOLDER, "");
    }

    /**
     * The folder value is normalized by IFolderItem.fixFolderValue before it is stored under the
     * folder key.
     */
    @Override
    public Slides setFolder(String folder) {
        set(KEY_PARAM_FOLDER, IFolderItem.fixFolderValue(folder));
        return this;
    }

    public boolean isUserStyled() {
        // Returns false when the user_styled key is absent.
        return is(KEY_USER_STYLED, false);
    }

}
