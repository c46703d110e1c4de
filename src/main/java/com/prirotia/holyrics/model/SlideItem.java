/*
 * Holds one slide's raw content, a separate search text and an optional background id. The content
 * is cached once with its Advanced Editor commands stripped by AttrsHTML.extractText.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.util.AttrsHTML;

import java.io.Serializable;
import java.util.Objects;

public class SlideItem implements Serializable{

    private static final long serialVersionUID = 1L;
    
    private String content = "";
    private String content2 = "";
    private Long background;
    
    /**
     * Transient, so it is computed again on the first getContent after deserialization.
     */
    private transient String contentWithoutAdvancedEditorTags;

    /**
     *
     * @return Slide sem os comandos do "Advanced Editor"
     */
    public String getContent() {
        if(contentWithoutAdvancedEditorTags == null) {
            contentWithoutAdvancedEditorTags = AttrsHTML.extractText(content);
        }
        return contentWithoutAdvancedEditorTags;
    }

    /**
     *
     * @return Slide original
     */
    public String getContent_original() {
        return content == null ? "" : content;
    }

    public String getContentToSearch() {
        return content2 == null ? "" : content2;
    }

    public Long getBackground() {
        return background;
    }

    public SlideItem setBackground(Long background) {
        this.background = background;
        return this;
    }
    
    public boolean equals2(SlideItem o) {
        // Compares raw content and background only; the search text content2 is ignored.
        return o == null ? false : Objects.equals(this.content, o.content) && Objects.equals(this.background, o.background);
    }

}
