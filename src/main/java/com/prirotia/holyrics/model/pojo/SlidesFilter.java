/*
 * Filters a list of Slides by the search text inherited from StringFilter, and can also limit the
 * result to a folder held in a FolderItemFilter. The title and text flags choose what the search
 * is matched against: each slide's title text, or the content of its SlideItems. clear() resets
 * these flags to title-only matching. filterSlides reads all of these settings when it is called,
 * so the setters must run before filtering.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.model.SlideItem;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.pojo.FolderItemFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filtro para a lista de {@link Slides}
 *
 */
public class SlidesFilter extends StringFilter {

    /**
     * When true, filterSlides keeps only slides in the folder given by folderFilter; clear()
     * leaves this flag unchanged.
     */
    private boolean folder;
    private boolean title;
    private boolean text;
    private final FolderItemFilter folderFilter = new FolderItemFilter();

    /**
     * Calling clear() here is what turns title matching on by default; the field defaults alone
     * would leave title false.
     */
    public SlidesFilter() {
        clear();
    }

    @Override
    public final void clear() {
        super.clear();
        title = true;
        text = false;
    }

    public boolean isTitle() {
        return title;
    }

    public SlidesFilter setTitle(boolean title) {
        this.title = title;
        return this;
    }

    public boolean isText() {
        return text;
    }

    public SlidesFilter setText(boolean text) {
        this.text = text;
        return this;
    }

    public boolean isFolder() {
        return folder;
    }

    public SlidesFilter setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public FolderItemFilter getFolderFilter() {
        return folderFilter;
    }

    /**
     * Returns a new list and leaves the input untouched. With an empty search, the folder must
     * equal the filter folder exactly. With a search, the folder may also lie below it.
     */
    public synchronized List<Slides> filterSlides(List<Slides> list) {
        String folderFilterString = getFolderFilter().getFolder();
        // An empty normalized search skips all text matching, so the title and text flags have no
        // effect in this branch.
        if (this.getSearchStartsWith().isEmpty()) {
            final List<Slides> newList = new ArrayList<>(list);
            if (folder) {
                ArrayUtils.removeIf(newList, s -> !s.getFolder().equals(folderFilterString));
            }
            return newList;
        } else {
            final List<Slides> newList = new ArrayList<>(list.size());
            list.forEach(s -> {
                // The folder test passes when folder filtering is off, when the filter folder is
                // empty, or when the slide folder is the filter folder or lies below it. With
                // filter folder "A;B", "A;B;C" passes but "A;BC" does not, because the ';' is part
                // of the prefix.
                if ((!folder) || folderFilterString.isEmpty() || s.getFolder().equals(folderFilterString) || s.getFolder().startsWith(folderFilterString + ";")) {
                    // The text check runs only when the title check fails. The break stops at the
                    // first matching item, so each slide is added at most once.
                    if (title && search(s.getTitleToSearch())) {
                        newList.add(s);
                    } else if (text) {
                        for (SlideItem item : s.getSlides()) {
                            if (search(item.getContentToSearch())) {
                                newList.add(s);
                                break;
                            }
                        }
                    }
                }
            });
            return newList;
        }
    }

}
