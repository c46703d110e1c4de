/*
 * Pairs a display label with getter and setter functions, so one value can be read and written
 * through a uniform interface.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.util.function.Supplier;

public class EditableItem<T> {

    public final String label;
    public final Supplier<T> get;
    public final Consumer<T> set;

    public EditableItem(String label, Supplier<T> get, Consumer<T> set) {
        this.label = label;
        this.get = get;
        this.set = set;
    }

    /**
     * The resource id is resolved through App.getString once, at construction.
     */
    public EditableItem(int label, Supplier<T> get, Consumer<T> set) {
        this(App.getString(label), get, set);
    }

    public T get() {
        return get.get();
    }

    public void set(T value) {
        set.accept(value);
    }

}
