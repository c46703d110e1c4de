/*
 * Loads and saves lists of serializable objects through RWObj. load accepts the stored list only
 * if every element is an instance of the requested type and otherwise returns a new empty list;
 * write reports failure as false instead of throwing.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.util.RWObj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControlFactory {
    
    /**
     * A missing file, a read error, a null result or any element of another type all give a fresh
     * empty ArrayList, so callers never receive null.
     */
    public static <T> List<T> load(final Context context, String fileName, Class<T> type) {
        try {
            List<T> list = RWObj.read(context, fileName, List.class);
            if (list != null)
                if (checkGenerics(list, type))
                    return list;
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }
    
    public static boolean write(final Context context, String fileName, List<? extends Serializable> obj) {
        try {
            return RWObj.write(context, fileName, obj);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An empty list passes; a null element fails, since isInstance(null) is false, so one null
     * rejects the whole list.
     */
    private static boolean checkGenerics(List object, Class type) {
        try {
            Iterator<Object> it = object.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (!type.isInstance(obj))
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
