/*
 * Keeps a static registry of property-change listeners keyed by a property id and delivers fired
 * values to them. Listeners live in two maps. One holds strong references, added with add and
 * removed with remove. The other holds weak references, added with addWeak, and keeps each
 * listener reachable through a tag on a View. Each map has its own lock, taken for every read or
 * change of that map. fire hands delivery to MyThread.runLater, which notifies strong listeners
 * and then weak ones, pruning any listener that is no longer alive or has been collected.
 */
package com.prirotia.holyrics.util;

import android.view.View;

import com.prirotia.holyrics.model.pojo.IEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventListener {

    /**
     * Namespace string combined with a property id to derive the View tag key in addWeak.
     */
    public static final String KEY = "1229f196-0fb9-4eed-821d-80c5c2efceb6";
    private static final Map<String, List<IEventListener>> MAP_LISTENER = new HashMap<>();
    private static final Object PROPERTY_LISTENER_LOCK = new Object();
    private static final Map<String, List<WeakReference<IEventListener>>> MAP_LISTENER_WEAK = new HashMap<>();
    private static final Object PROPERTY_LISTENER_LOCK_WEAK = new Object();

    /**
     *
     * @param property Property id
     * @param listener Listener
     */
    public static void add(String property, IEventListener listener) {
        // Listeners for one property are kept in insertion order and duplicates are allowed, so a
        // listener added twice receives each change twice.
        synchronized (PROPERTY_LISTENER_LOCK) {
            List<IEventListener> listeners = MAP_LISTENER.get(property);
            if (listeners == null) {
                listeners = new ArrayList<>();
                MAP_LISTENER.put(property, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     *
     * @param property Property id
     * @param object Associate a listener object with the object where it was
     * added
     * @param listener Listener
     */
    public static void addWeak(String property, View object, IEventListener listener) {
        synchronized (PROPERTY_LISTENER_LOCK_WEAK) {
            List<WeakReference<IEventListener>> listeners = MAP_LISTENER_WEAK.get(property);
            if (listeners == null) {
                listeners = new ArrayList<>();
                MAP_LISTENER_WEAK.put(property, listeners);
            }
            // The list holds only a weak reference. Storing the listener as a tag on the View
            // keeps it reachable for as long as that View is; after that it can be collected and
            // is pruned on the next fire.
            listeners.add(new WeakReference<>(listener));
            // View.setTag rejects keys whose top byte is below 2, and OR-ing in 0x02000000 keeps
            // the hashed key accepted. The key depends on the property, so a later addWeak for the
            // same property on the same View replaces the earlier tag.
            object.setTag((KEY + "#" + property).hashCode() | 0x02000000, listener);
        }
    }

    /**
     *
     * @param property Property id
     * @param listener Listener
     */
    public static void remove(String property, IEventListener listener) {
        synchronized (PROPERTY_LISTENER_LOCK) {
            List<IEventListener> listeners = MAP_LISTENER.get(property);
            if (listeners == null) {
                return;
            }
            // List.remove drops only the first matching entry, so a listener added twice stays
            // registered once.
            listeners.remove(listener);
        }
    }

    /**
     *
     * @param property Property id
     * @param value Property value
     */
    public static void fire(String property, Object value) {
        // Values are delivered in the task passed to runLater, not in this call, and strong
        // listeners are notified before weak ones for the same fire.
        MyThread.runLater("event_listener", () -> {
            fire_private(property, value);
            fire_weak_private(property, value);
        });
    }

    private static void fire_private(String property, Object value) {
        synchronized (PROPERTY_LISTENER_LOCK) {
            List<IEventListener> listeners = MAP_LISTENER.get(property);
            if (listeners == null) {
                return;
            }
            // The loop is index-based and steps i back after a removal so the next entry is not
            // skipped. With [A, B, C] and B dead at i = 1, B is removed, i drops to 0, and the
            // increment moves to C, now at index 1.
            for (int i = 0; i < listeners.size(); i++) {
                // An exception thrown by one listener is swallowed so the remaining listeners
                // still receive the value.
                try {
                    IEventListener listener = listeners.get(i);
                    if (listener.isAlive()) {
                        listener.onchange(property, value);
                    } else {
                        try {
                            listeners.remove(i--);
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    private static void fire_weak_private(String property, Object value) {
        synchronized (PROPERTY_LISTENER_LOCK_WEAK) {
            List<WeakReference<IEventListener>> listeners = MAP_LISTENER_WEAK.get(property);
            if (listeners == null) {
                return;
            }
            for (int i = 0; i < listeners.size(); i++) {
                try {
                    WeakReference<IEventListener> weakReference = listeners.get(i);
                    IEventListener listener = weakReference.get();
                    // A cleared reference or a listener that is no longer alive is removed with
                    // the same index step-back as in fire_private.
                    if (listener != null && listener.isAlive()) {
                        listener.onchange(property, value);
                    } else {
                        try {
                            listeners.remove(i--);
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

}
