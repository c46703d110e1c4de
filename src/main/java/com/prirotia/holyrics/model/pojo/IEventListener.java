package com.prirotia.holyrics.model.pojo;

/**
 * Listener for EventListener properties. A listener whose isAlive() is false is dropped on the
 * next fire of its property.
 */
@FunctionalInterface
public interface IEventListener {

    void onchange(String eventName, Object data);

    default boolean isAlive() {
        return true;
    }
}
