/*
 * A generic callback that receives EventMessage objects whose data is typed T.
 */
package com.welmevan.sms.collections.events;

public interface EventListener<T> {
    void onEvent(EventMessage<T> event);
}
