/*
 * Immutable pair of an action name and a payload of type T, both fixed at construction.
 */
package com.welmevan.sms.collections.events;

public class EventMessage<T> {
    private final String action;
    private final T data;

    public EventMessage(String action, T data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public T getData() {
        return data;
    }
}
