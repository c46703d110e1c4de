/*
 * Binds a private copy of a book list to list rows, showing each book's full name and highlighting
 * the row whose id matches the chooser's current book. GridViewBook reuses the inflater and the
 * list and overrides only getView.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.BibleChooserVerseActivity;
import com.prirotia.holyrics.model.Book;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the book list of the Bible chooser. It shows each book's full name and highlights
 * the chosen book.
 */
public class ListViewBook extends BaseAdapter {

    protected final LayoutInflater inflater;
    protected final List<Book> books;

    public ListViewBook(Context context, List<Book> books) {
        inflater = LayoutInflater.from(context);
        // Copies the caller's list, so later changes to it do not alter what the adapter shows.
        this.books = new ArrayList<>(books);
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Book getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The book id serves as the row id.
        return books.get(position).id;
    }

    /**
     * Position of the book with this id, or -1 when the list does not hold it.
     */
    public int indexOf(int bookId) {
        // Linear scan; with duplicate ids the first position wins.
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).id == bookId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so both the highlight and the text are set again below, since
        // it may still show another book.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_book, parent, false);
        }
        Book book = books.get(position);
        UtilsUI.setupToggleBackground(convertView, R.id.textViewItemListBook, book.id == BibleChooserVerseActivity.book);
        ((TextView) convertView.findViewById(R.id.textViewItemListBook)).setText(book.name);
        return convertView;
    }

}
