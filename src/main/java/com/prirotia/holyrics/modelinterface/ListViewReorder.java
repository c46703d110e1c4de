/*
 * Adapts a private copy of Item records into rows of up to two texts and one image, hiding
 * whatever an Item leaves null. change moves an entry from one position to another, under the same
 * lock that getItem and getView take. When the list is empty, getItem and getView fall back to
 * placeholder values.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.ImageCache;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Only getItem, getView and change take listLock; getCount reads the list size without it.
 */
public class ListViewReorder extends BaseAdapter {

    /**
     * A copy of the constructor's list; change reorders this copy, not the caller's.
     */
    private final List<Item> list;
    /**
     * Private lock object, so outside code cannot synchronize on it.
     */
    private final Object listLock = new Object();
    private final LayoutInflater inflater;

    /**
     * A mutable row record with fluent setters. A null field means that part of the row is hidden.
     */
    public static class Item {

        /**
         * Shared all-null instance used for the empty-list row, so that row shows no texts and no
         * image.
         */
        private static final Item EMPTY = new Item();

        private String text1;
        private String text2;
        private String image64;
        private Uri imageUri;
        /**
         * Applies only to base64 images; see fillImage.
         */
        private boolean tint;

        public Item(String text1, String text2, String image64, Uri imageUri) {
            this.text1 = text1;
            this.text2 = text2;
            this.image64 = image64;
            this.imageUri = imageUri;
        }

        public Item(String text1) {
            this(text1, null, null, null);
        }

        public Item() {
            this(null, null, null, null);
        }

        public static Item create(String text1) {
            return new Item(text1);
        }

        public static Item create() {
            return create(null);
        }

        public String getText1() {
            return this.text1;
        }

        public Item setText1(String text1) {
            this.text1 = text1;
            return this;
        }

        public String getText2() {
            return this.text2;
        }

        public Item setText2(String text2) {
            this.text2 = text2;
            return this;
        }

        public String getImage64() {
            return this.image64;
        }

        public Item setImage64(String image64) {
            this.image64 = image64;
            return this;
        }

        public Uri getImageUri() {
            return this.imageUri;
        }

        public Item setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public boolean isTint() {
            return this.tint;
        }

        public Item setTint(boolean tint) {
            this.tint = tint;
            return this;
        }

        /**
         * Presence checks are plain null tests; an empty string still counts as present and is
         * shown.
         */
        public boolean isText1() {
            return this.text1 != null;
        }

        public boolean isText2() {
            return this.text2 != null;
        }

        /**
         * True if either image source is set.
         */
        public boolean isImage() {
            return this.image64 != null || this.imageUri != null;
        }

        /**
         * Sets visibility in both branches, because the TextView may come from a recycled row.
         */
        public void fillText1(TextView textView) {
            if (this.isText1()) {
                textView.setText(this.getText1());
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        public void fillText2(TextView textView) {
            if (this.isText2()) {
                textView.setText(this.getText2());
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        /**
         * When both sources are set, the base64 image wins and the Uri is ignored.
         */
        public void fillImage(Context context, ImageView imageView) {
            if (this.isImage()) {
                imageView.setVisibility(View.VISIBLE);
                // Decodes the base64 string on every call; nothing is cached on this path.
                if (this.image64 != null) {
                    Drawable drawable = Img.decodeFrom64(
                            context,
                            this.getImage64());
                    // With tint set, the decoded drawable is tinted with the theme's primary text
                    // color.
                    imageView.setImageDrawable(this.isTint() ? Img.tint(drawable, UtilsUI.getColor(context, R.attr.colorPrimaryText)) : drawable);
                } else if (this.imageUri != null) {
                    // The Uri path uses ImageCache.get, and its return value is set as the
                    // drawable.
                    imageView.setImageDrawable(ImageCache.get(context, this.imageUri));
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null list argument makes the ArrayList copy throw a NullPointerException.
     */
    public ListViewReorder(Context context, List<Item> list) {
        this.list = new ArrayList<>(list);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    /**
     * Position is passed through Utils.range with bounds 0 and size - 1 before the lookup.
     */
    @Override
    public Object getItem(int position) {
        synchronized (this.listLock) {
            // An empty list yields a one-element String array instead of an Item.
            if (this.list.isEmpty()) {
                return new String[]{""};
            }
            return this.list.get(Utils.range(position, 0, this.list.size() - 1));
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The item is picked under the lock, and the views are then filled outside it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item;
        synchronized (this.listLock) {
            // The empty case uses Item.EMPTY, so the row's text and image views are set to GONE.
            if (this.list.isEmpty()) {
                item = Item.EMPTY;
            } else {
                item = this.list.get(Utils.range(position, 0, this.list.size() - 1));
            }
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_reorder, null);
        }

        ImageView imageView = convertView.findViewById(R.id.imageView);
        TextView textView1 = convertView.findViewById(R.id.textView1);
        TextView textView2 = convertView.findViewById(R.id.textView2);
        // Each fill method sets visibility explicitly, which undoes whatever a recycled row last
        // showed.
        item.fillText1(textView1);
        item.fillText2(textView2);
        item.fillImage(inflater.getContext(), imageView);

        return convertView;
    }

    /**
     * Example: on [A, B, C], change(0, 2) removes A to give [B, C], then inserts it at 2 to give
     * [B, C, A]. change(1, 0) on the same list gives [B, A, C].
     */
    public void change(int oldIndex, int newIndex) {
        // Exceptions from an out-of-range index are caught, and notifyDataSetChanged is then not
        // called. newIndex is read before the removal, so one past the end loses no item.
        try {
            // Removal and insert happen under the lock, so getItem and getView never see the list
            // with the item taken out.
            synchronized (this.listLock) {
                // Only checks the target index; the returned item is discarded.
                this.list.get(newIndex);
                Item item = this.list.remove(oldIndex);
                this.list.add(newIndex, item);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }
}
