/*
 * Search text parsed twice: by this filter, and by filterWithMark, a StringFilter built with the
 * false flag that the date filters in PlayedFilterUtils read instead.
 */
package com.prirotia.holyrics.model.pojo;

final class Search extends StringFilter {
    
    public final StringFilter filterWithMark;
    
    public Search(String search) {
        super.setSearch(search);
        this.filterWithMark = new StringFilter(false).setSearch(search);
    }
    
    public static Search create(String search) {
        return new Search(search);
    }
    
}
