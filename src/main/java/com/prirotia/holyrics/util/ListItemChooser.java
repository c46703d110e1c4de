/*
 * Builds and shows a selection AlertDialog over a list, set up through chained setters before show
 * is called. By default the items appear as plain strings from String.valueOf; once a renderer is
 * set, ListItemAdapter draws each row through it and can add an icon. show picks the title and
 * footer by their runtime type, sets the divider drawable and height from the padding settings,
 * and can scroll a chosen item into view. A click passes the index and item to the consumer and
 * dismisses the dialog.
 */
package com.prirotia.holyrics.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.function.BiConsumer;

import java.util.List;

/**
 * Note: with icon not is default value
 *
 * @param <T> Item Type
 */
public class ListItemChooser<T> {

    private final Context context;
    private final List<T> items;
    private BiConsumer<Integer, T> consumer;
    private Runnable oncancel;
    /**
     * Integer values are treated as string resource IDs; a null value or any other type gives the
     * default R.string.word_select title.
     */
    private Object title = null; // CharSequence, string resource ID or View
    /**
     * Any other type, including null, adds no footer.
     */
    private Object footer; // CharSequence or View
    /**
     * The position scrolled to the top after showing; 0 or less means no scroll.
     */
    private int ensureVisible;
    private BiConsumer<TextView, T> renderer;
    /**
     * Used only when withIcon is true and a renderer has been set, since only ListItemAdapter
     * calls it.
     */
    private BiConsumer<ImageView, T> rendererIcon;
    private boolean hideCancelButton;
    private boolean withIcon;
    /**
     * Always one of the four divider_padding drawables, because setPadding is private and reached
     * only through the toPadding methods.
     */
    private int padding_id = R.drawable.divider_padding_1;
    /**
     * Extra dp added to the divider height; values below 1 count as 1.
     */
    private int padding_height = 1;

    public ListItemChooser(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        // The cancel button is hidden unless setHideCancelButton(false) is called.
        this.hideCancelButton = true;
    }

    public Context getContext() {
        return context;
    }

    public List getItems() {
        return items;
    }

    public BiConsumer<Integer, T> getConsumer() {
        return consumer;
    }

    public ListItemChooser<T> setConsumer(BiConsumer<Integer, T> consumer) {
        this.consumer = consumer;
        return this;
    }

    public Runnable getOncancel() {
        return oncancel;
    }

    public ListItemChooser<T> setOncancel(Runnable oncancel) {
        this.oncancel = oncancel;
        return this;
    }

    public ListItemChooser<T> setTitle(Object title) {
        this.title = title;
        return this;
    }

    public ListItemChooser<T> setFooter(Object footer) {
        this.footer = footer;
        return this;
    }

    public ListItemChooser<T> setEnsureVisible(int ensureVisible) {
        this.ensureVisible = ensureVisible;
        return this;
    }

    private ListItemChooser<T> setPadding(int id) {
        this.padding_id = id;
        return this;
    }

    public ListItemChooser<T> setRenderer(BiConsumer<TextView, T> renderer) {
        this.renderer = renderer;
        return this;
    }

    public ListItemChooser<T> setRendererIcon(BiConsumer<ImageView, T> renderer) {
        this.rendererIcon = renderer;
        return this;
    }

    public ListItemChooser<T> setHideCancelButton(boolean hideCancelButton) {
        this.hideCancelButton = hideCancelButton;
        return this;
    }

    public ListItemChooser<T> setWithIcon(boolean withIcon) {
        this.withIcon = withIcon;
        return this;
    }

    public ListItemChooser<T> toPadding1() {
        return setPadding(R.drawable.divider_padding_1);
    }

    public ListItemChooser<T> toPadding2() {
        return setPadding(R.drawable.divider_padding_2);
    }

    public ListItemChooser<T> toPadding4() {
        return setPadding(R.drawable.divider_padding_4);
    }

    public ListItemChooser<T> toPadding8() {
        return setPadding(R.drawable.divider_padding_8);
    }

    public int getPadding_height() {
        return padding_height;
    }

    public ListItemChooser<T> setPadding_height(int padding_height) {
        this.padding_height = padding_height;
        return this;
    }

    public void show() {
        // When UtilsUI.validateEmpty returns false, no dialog is built.
        if (!UtilsUI.validateEmpty(context, items)) {
            return;
        }
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            // The footer row sits at index items.size(), so this check keeps a click on it away
            // from items.get.
            if (consumer != null && which < items.size()) {
                consumer.accept(which, items.get(which));
            }
            // The dialog is dismissed even when there is no consumer.
            Utils.safeException(() -> dialog.dismiss());
        };
        // Runs on back or outside-touch cancellation. The cancel button only dismisses, so it does
        // not call oncancel.
        DialogInterface.OnCancelListener onCancelListener = (dialog) -> {
            if (oncancel != null) {
                oncancel.run();
            }
        };
        // Built for the plain list; it is unused when a renderer switches the dialog to the
        // adapter.
        String[] items2 = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            items2[i] = String.valueOf(items.get(i));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setOnCancelListener(onCancelListener);
        if (title instanceof Integer) {
            builder.setTitle(context.getString((Integer) title));
        } else if (title instanceof CharSequence) {
            builder.setTitle((CharSequence) title);
        } else if (title instanceof View) {
            builder.setCustomTitle((View) title);
        } else {
            builder.setTitle(context.getString(R.string.word_select));
        }
        if (!hideCancelButton) {
            builder.setNegativeButton(R.string.word_cancel, null);
        }
        if (renderer == null) {
            builder.setItems(items2, onClickListener);
        } else {
            // -1 leaves every row unchecked.
            builder.setSingleChoiceItems(new ListItemAdapter(), -1, onClickListener);
        }
        final AlertDialog dialog = builder.create();
        // AlertDialog creates its list view in create(), so it can be set up here before show.
        final ListView listView = dialog.getListView();
        // Divider, footer and scroll each go through Utils.safeException on their own, so a
        // failure in one doesn't stop the others or the dialog.
        Utils.safeException(() -> {
            listView.setDivider(AppCompatResources.getDrawable(context, getPaddingIDFix()));
            listView.setDividerHeight(Utils.dpToPx(getPaddingHeight(), context));
        });
        Utils.safeException(() -> {
            if (footer instanceof View) {
                listView.addFooterView((View) footer);
            } else if (footer instanceof CharSequence) {
                TextView text_view = (TextView) LayoutInflater.from(context)
                        .inflate(R.layout.textarea_default, null);
                text_view.setText((CharSequence) footer);
                listView.addFooterView(text_view);
            }
        });
        Utils.safeException(() -> {
            if (ensureVisible <= 0) {
                return;
            }
            // Posted so the scroll runs after the list has been laid out.
            listView.post(() -> listView.smoothScrollToPositionFromTop(ensureVisible, 0, 0));
        });
        dialog.show();
    }

    private int getPaddingIDFix() {
        // In the dark theme each of the four known dividers is swapped for its popup_dark variant;
        // any other ID is kept.
        if (!StyleUI.isDarkTheme()) {
            return padding_id;
        }
        if (padding_id == R.drawable.divider_padding_1) {
            return R.drawable.divider_padding_popup_dark_1;
        } else if (padding_id == R.drawable.divider_padding_2) {
            return R.drawable.divider_padding_popup_dark_2;
        } else if (padding_id == R.drawable.divider_padding_4) {
            return R.drawable.divider_padding_popup_dark_4;
        } else if (padding_id == R.drawable.divider_padding_8) {
            return R.drawable.divider_padding_popup_dark_8;
        } else {
            return padding_id;
        }
    }

    /**
     * The base height is twice the padding step (2, 4, 8 or 16) plus padding_height, in dp. For
     * example, toPadding4 with padding_height 1 gives 8 + 1 = 9 dp, converted to pixels by
     * Utils.dpToPx.
     */
    private int getPaddingHeight() {
        if (padding_id == R.drawable.divider_padding_1) {
            return 2 + Math.max(padding_height, 1);
        } else if (padding_id == R.drawable.divider_padding_2) {
            return 4 + Math.max(padding_height, 1);
        } else if (padding_id == R.drawable.divider_padding_4) {
            return 8 + Math.max(padding_height, 1);
        } else if (padding_id == R.drawable.divider_padding_8) {
            return 16 + Math.max(padding_height, 1);
        } else {
            return 3;
        }
    }

    /**
     * Inner class, so it reads the chooser's items, renderers and withIcon flag when each row is
     * drawn.
     */
    public class ListItemAdapter extends BaseAdapter {

        private final LayoutInflater inflater = LayoutInflater.from(context);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object obj = items.get(position);
            // The layout is chosen only when a row is first inflated; recycled rows keep the
            // layout they were created with.
            if (convertView == null) {
                int layout = R.layout.item_list_single;
                if (withIcon) {
                    layout = R.layout.item_list_single_with_icon;
                }
                convertView = inflater.inflate(layout, null);
            }
            TextView text = convertView.findViewById(android.R.id.text1);
            if (renderer != null) {
                // A renderer that throws is ignored, so a recycled row may keep the text it had
                // before.
                try {
                    renderer.accept(text, (T) obj);
                } catch (Exception ex) {
                }
            } else {
                text.setText(String.valueOf(obj));
            }
            // The icon view is looked up by R.id.imageView, and any failure while rendering it is
            // ignored.
            if (withIcon && rendererIcon != null) {
                try {
                    ImageView icon = convertView.findViewById(R.id.imageView);
                    rendererIcon.accept(icon, (T) obj);
                } catch (Exception ex) {
                }
            }
            return convertView;
        }
    }
}
