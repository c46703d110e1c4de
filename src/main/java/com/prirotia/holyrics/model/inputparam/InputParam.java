/*
 * The base of the settings inputs: it wraps an EditableItem, forwards get and set to it, chains
 * setup calls by returning itself and lets subclasses build the view that edits the value.
 */
package com.prirotia.holyrics.model.inputparam;

import android.content.Context;
import android.view.View;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.EditableItem;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.function.Function;

import java.util.List;

public abstract class InputParam<T> {

    protected final EditableItem<T> editable;
    /**
     * Optional formatter; when it is null, toString(T) falls back to its built-in text.
     */
    protected Function<T, String> toString;

    public InputParam(EditableItem<T> editable) {
        this.editable = editable;
    }

    public String getLabel() {
        return StrUtils.notNull(editable.label);
    }

    public T get() {
        return editable.get();
    }

    public InputParam<T> set(T value) {
        editable.set(value);
        return this;
    }
    
    /**
     * Appends this input to the list and returns it for further chaining.
     */
    public InputParam<T> add(List<InputParam<?>> list) {
        list.add(this);
        return this;
    }

    public InputParam<T> toString(Function<T, String> toString) {
        this.toString = toString;
        return this;
    }

    public String toString(T value) {
        if (toString != null) {
            return toString.apply(value);
        }
        // Booleans show as a localized yes or no; other values use String.valueOf, so null shows
        // as "null".
        if (value instanceof Boolean) {
            return App.getString(((boolean) value) ? R.string.word_yes : R.string.word_no, String.valueOf(value));
        }
        return String.valueOf(value);
    }

    public abstract View createView(Context context);
}
