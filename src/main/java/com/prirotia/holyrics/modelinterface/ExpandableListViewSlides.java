/*
 * Adapts a list of Slides, which may include folder and back-navigation items, to an expandable
 * list. Group headers show either a plain or filter-rendered title with an action button, or a
 * folder or back icon with no visible button. Folder and back items have no children. Each slide
 * group has one child showing its full text, with search highlighting or the comment-formatted
 * version depending on settings. The search text given to the constructor is turned once into a
 * HighlightStringModel, which is reused both for titles under a folder filter and for child
 * content.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.model.pojo.HighlightStringModel;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.model.pojo.SlidesFilter;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.FolderItemUtils;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.pojo.IFolderItem;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListViewSlides extends BaseExpandableListAdapter {

    //<editor-fold defaultstate="collapsed" desc="Fields">
    private final List<Slides> list = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    private final SlidesFilter filter;
    private int leftIconPadding;
    /**
     * Built once in the constructor from the search text and shared by the title and content
     * rendering; it is never rebuilt afterwards.
     */
    private final HighlightStringModel highlightModel = new HighlightStringModel();
    //</editor-fold>

    /**
     * Adapter para o expanableList de slides
     *
     * @param context Contexto atual
     * @param list Slides
     * @param filter Filtro
     */
    public ExpandableListViewSlides(Context context, List<Slides> list, String text, SlidesFilter filter) {
        this.context = context;
        setHighlightStartsWith(text);
        inflater = LayoutInflater.from(context);
        // The entries are copied into this adapter's own list, so later changes to the caller's
        // list do not show here.
        this.list.addAll(list);
        this.filter = filter;
        // An 8dp gap, converted to pixels, placed between a folder or back icon and its title.
        leftIconPadding = Utils.dpToPx(8.0F, context);
    }

    /**
     * Builds three match patterns from the accent-stripped, lowercased text. For example, if
     * Utils.removeAccent returns "love ", startsWith is "love ", contains is " love " and endsWith
     * is " love". Empty text gives a contains of " " and an endsWith of "".
     */
    private void setHighlightStartsWith(String text) {
        String startsWith = Utils.removeAccent(text).toLowerCase();
        String contains = " " + startsWith;
        String endsWith = contains;
        // Strips every trailing space so that endsWith matches a word at the very end of a line.
        while (endsWith.endsWith(" ")) {
            endsWith = endsWith.substring(0, endsWith.length() - 1);
        }
        highlightModel.setStartsWith(startsWith).setContains(contains).setEndsWith(endsWith);
    }

    public Slides getItem(int groupPosition) {
        return ArrayUtils.get(list, groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Slides slides = list.get(groupPosition);
        // Folder and back items report no children, so they can't expand and only their header is
        // shown.
        if (FolderItemUtils.isBackItem(slides) || FolderItemUtils.isFolderItem(slides)) {
            return 0;
        }
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_slides, null);
        }
        Slides slides = list.get(groupPosition);
        // A null slot returns the view untouched, so a recycled view keeps whatever it showed
        // before.
        if (slides == null) {
            return convertView;
        }
        // Button
        Button button = ((Button) convertView.findViewById(R.id.buttonShow));
        // The listener is replaced on every bind so the button acts on the slides now shown, not
        // on a previously bound one.
        button.setOnClickListener(createButtonClickListener(slides));
        CheckedTextView cb = (CheckedTextView) convertView.findViewById(R.id.expandableListViewSlidesTitle);
        Pair<CharSequence, Drawable> pair = toString(slides, groupPosition);
        cb.setText(pair.getItem1());
        cb.setChecked(isExpanded);
        // A drawable is present only for folder and back items. The button is made INVISIBLE
        // rather than GONE, so it keeps its space and the titles stay aligned.
        if (pair.getItem2() != null) {
            UtilsUI.safeSetVisibility(button, View.INVISIBLE);
            cb.setCompoundDrawablesWithIntrinsicBounds(pair.getItem2(), null, null, null);
            cb.setCompoundDrawablePadding(leftIconPadding);
        }else {
            UtilsUI.safeSetVisibility(button, View.VISIBLE);
            // Recycled views may still carry a folder icon and padding from an earlier bind, so
            // both are cleared here.
            cb.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            cb.setCompoundDrawablePadding(0);
        }
        return convertView;
    }

    /**
     * Folder and back items are formatted separately. For slides, a blank or null title becomes
     * "&nbsp;", and other titles are trimmed first.
     */
    private Pair<CharSequence, Drawable> toString(Slides slides, int pos) {
        if (FolderItemUtils.isFolderItem(slides)) {
            return formatFolderItem(slides, pos);
        }
        String title = slides.getTitle();
        if (title == null || title.trim().isEmpty()) {
            title = "&nbsp;";
        }else {
            title = StrUtils.nonEmptyHTML(title.trim());
        }
        // Only when a non-empty filter targets a folder is the title rendered with the folder
        // filter and the highlight model; otherwise the cleaned title is shown as is.
        if (!filter.isEmpty() && filter.isFolder()) {
            return Pair.create(slides.toStringCellRenderer(title, filter.getFolderFilter(), highlightModel), null);
        }
        return Pair.create(title, null);
    }

    /**
     * A back item is labelled from the current folder filter and gets the back icon. Any other
     * folder item is labelled from its own title and gets the folder icon.
     */
    private Pair<CharSequence, Drawable> formatFolderItem(Slides slides, int pos) {
        if (FolderItemUtils.isBackItem(slides)) {
            return Pair.create(IFolderItem.toStringCellRendererBackItem(filter.getFolderFilter(), true), FolderItemUtils.getIconBack(context));
        }
        return Pair.create(IFolderItem.toStringCellRendererFolderItem(slides.getTitle(), true), FolderItemUtils.getIconFolder(context));
    }

    private View.OnClickListener createButtonClickListener(final Slides slides) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click hands the bound slides to PopUpFactory.slidesAction with the adapter's
                // context.
                PopUpFactory.slidesAction(context, slides);
            }
        };
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_music_child, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.expandableListViewMusicLyricsTV);
        Slides slides = list.get(groupPosition);
        if (slides == null) {
            return convertView;
        }
        CharSequence spanned = getContent(slides);
        try {
            // Padding is added only when the text does not already end with a newline. For "abc\n"
            // the length is 4 and the last newline is at 3, which differs by 1, so nothing is
            // added. For "abc" the difference is 3 - (-1) = 4, so "\n \n \n " is appended.
            if ((spanned.length() - TextUtils.lastIndexOf(spanned, '\n')) != 1) {
                spanned = TextUtils.concat(spanned, "\n \n \n ");
            }
        }catch (Exception ex) {}
        // Blank lines are given a smaller line height after padding, so the appended lines are
        // affected too.
        StrUtils.setupBlankLineSmallLineHeight(spanned);
        tv.setText(spanned);
        return convertView;
    }

    private CharSequence getContent(Slides slides) {
        // Emptiness is tested on getFullTextToView(true), but the highlighted branch displays
        // getFullTextToView(false). Empty text shows a short two-line placeholder instead.
        if (slides.getFullTextToView(true).isEmpty()) {
            return new SpannableString("\n \n");
        }
        // With comments displayed, FormatUtils.fillText formats the content and no search
        // highlighting is applied.
        boolean isDisplayComment = SettingsCache.isDisplayComment(context);
        if (!isDisplayComment) {
            return setupHighlight(slides.getFullTextToView(false));
        }
        return FormatUtils.fillText(context, slides);
    }

    private Spannable setupHighlight(String search) {
        return highlightModel.apply(search);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * All items report as enabled, while children still report as not selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
