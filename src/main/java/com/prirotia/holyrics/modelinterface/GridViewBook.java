package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.BibleChooserVerseActivity;
import com.prirotia.holyrics.model.Book;
import com.prirotia.holyrics.model.pojo.ColorV2;
import com.prirotia.holyrics.util.BibleColorMap;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.List;

/**
 * Adapter for the book grid of the Bible chooser. Cells show the abbreviation; in the colored
 * grid each cell takes the colour of its book group.
 */
public class GridViewBook extends ListViewBook {

    private final boolean colored;

    /**
     * @param canonicalOrder the books come in Bible order, not alphabetical; the cells look the
     * same either way.
     * @param colored cells coloured by book group ("colored_grid").
     */
    public GridViewBook(Context context, List<Book> books, boolean canonicalOrder, boolean colored) {
        super(context, books);
        this.colored = colored;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_view_book, parent, false);
        }
        Book book = books.get(position);
        boolean selected = book.id == BibleChooserVerseActivity.book;
        TextView textView = convertView.findViewById(R.id.textViewItemListBook);
        if (colored) {
            // The chosen book is drawn darker than the rest of its group.
            ColorV2 color = BibleColorMap.getBookAndChapterColor(book.id);
            textView.setBackgroundColor((selected ? color.darker() : color).getAndroidColor());
            textView.setTextColor((selected ? BibleColorMap.COLOR_TEXT_SELECTED : BibleColorMap.COLOR_TEXT_UNSELECTED).getAndroidColor());
        } else {
            UtilsUI.setupToggleBackground(convertView, R.id.textViewItemListBook, selected);
        }
        textView.setText(book.abbrev);
        return convertView;
    }

}
