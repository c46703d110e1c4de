/*
 * Shows a multi-choice dialog over a list, reading and writing each item's checked state through
 * the subclass's isChecked and setChecked. show builds the labels with an extra blank row at index
 * 0 that checks or unchecks every item at once. Each tap goes straight to setChecked, not on
 * confirm. The callback gets true from the positive button and false from the negative button or a
 * cancel. The chained setters only take effect if called before show.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.List;

public abstract class ListItemChooserCheckBox<T> {

    private final List<T> all;
    private final Context context;
    private String title;
    private Consumer<Boolean> callback;
    private boolean hideCancelButton;

    public ListItemChooserCheckBox(Context context, List<T> all) {
        this.context = context;
        this.all = all;
    }

    public ListItemChooserCheckBox<T> setTitle(String title) {
        this.title = title;
        return this;
    }

    public ListItemChooserCheckBox<T> setCallback(Consumer<Boolean> callback) {
        this.callback = callback;
        return this;
    }

    public ListItemChooserCheckBox<T> setHideCancelButton(boolean hideCancelButton) {
        this.hideCancelButton = hideCancelButton;
        return this;
    }

    /**
     * Overridable label; by default String.valueOf, so a null element shows as "null".
     */
    public String getToString(T t) {
        return String.valueOf(t);
    }

    public String getPositiveText() {
        return context.getString(R.string.word_ok);
    }

    public String getNegativeText() {
        return context.getString(R.string.word_cancel);
    }

    public void show() {
        // Index 0 is the select-all row, so dialog row i maps to all.get(i - 1).
        String[] items = new String[all.size() + 1];
        boolean[] itemsChecked = new boolean[all.size() + 1];
        items[0] = "";
        for (int i = 1; i < items.length; i++) {
            T t = all.get(i - 1);
            items[i] = getToString(t);
            itemsChecked[i] = isChecked(t);
            itemsChecked[0] = itemsChecked[0] || !itemsChecked[i];
        }
        itemsChecked[0] = !itemsChecked[0];
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMultiChoiceItems(items, itemsChecked, createMultiListener(itemsChecked))
                .setPositiveButton(getPositiveText(), createListenerAction(true))
                .setOnCancelListener(createListenerCancel())
                .setCancelable(true)
                .setTitle(title != null
                        ? title
                        : "");
        // With the cancel button hidden, back or an outside touch still cancels, since
        // setCancelable(true) is kept.
        if (!hideCancelButton) {
            builder.setNegativeButton(getNegativeText(), createListenerAction(false));
        }
        final AlertDialog dialog = builder.create();
        // The dialog is built on the calling thread, but showing it is posted to the UI thread.
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    private OnMultiChoiceClickListener createMultiListener(final boolean[] itemsChecked) {
        return new OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index, boolean isChecked) {
                try {
                    if (index == 0) {
                        ListView listView = ((AlertDialog) dialog).getListView();
                        // Row 0's new state is copied to each row's visible check, to the model
                        // via setChecked, and to the array the dialog was built from, so all three
                        // stay in step.
                        for (int i = index + 1; i <= all.size(); ++i) {
                            listView.setItemChecked(i, isChecked);
                            setChecked(all.get(i - 1), isChecked);
                            itemsChecked[i] = isChecked;
                        }
                    } else {
                        // A single row writes only its own item; row 0 keeps its current check.
                        setChecked(all.get(index - 1), isChecked);
                    }
                } catch (Exception ex) {
                }
            }

        };
    }

    private OnClickListener createListenerAction(final boolean ok) {
        return new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (callback != null) {
                        // The callback runs before dismiss; dismiss does not fire the cancel
                        // listener, so each button reports once.
                        callback.accept(ok);
                    }
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }

        };
    }

    private OnCancelListener createListenerCancel() {
        return new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.accept(false);
                }
            }

        };
    }

    /**
     * Read once per item while show builds the initial checks.
     */
    public abstract boolean isChecked(T t);

    /**
     * Called on every tap, before any button is pressed.
     */
    public abstract void setChecked(T t, boolean checked);

}
