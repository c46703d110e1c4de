/*
 * Holds a search term in three prepared forms and hands them, with the text, to
 * StringUtils.setupHighlight to build a highlighted Spannable for a TextView.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Spannable;
import android.widget.TextView;

import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

public class HighlightAdapter {

    private String highlightStartsWith = "";
    private String highlightContains = "";
    private String highlightEndsWith = "";

    /**
     * All three forms are cleared first, so a null highlight leaves them empty. For "amor " the
     * forms become "amor ", " amor " and " amor": lowercased and accent-stripped, then given a
     * leading space, then with trailing spaces trimmed.
     */
    public void setHighlight(String highlight) {
        this.highlightStartsWith = ""; 
        this.highlightContains = ""; 
        this.highlightEndsWith = "";
        if (highlight == null) {
            return;
        }
        this.highlightStartsWith = Utils.removeAccent(highlight).toLowerCase();
        this.highlightContains = " " + this.highlightStartsWith;
        this.highlightEndsWith = this.highlightContains;
        while (highlightEndsWith.endsWith(" ")) {
            this.highlightEndsWith = this.highlightEndsWith.substring(0, this.highlightEndsWith.length() - 1);
        }
    }
    
    public Spannable getSpannable(Context context, String text) {
        return StringUtils.setupHighlight(context, highlightStartsWith, highlightContains, highlightEndsWith, text);
    }
    
    public void apply(Context context, TextView textView, String text) {
        textView.setText(getSpannable(context, text));
    }
    
}
