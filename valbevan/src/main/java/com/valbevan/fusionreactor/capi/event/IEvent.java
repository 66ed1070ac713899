package com.valbevan.fusionreactor.capi.event;

import java.util.Map;

/**
 * An event sent through the plug-in platform's event bus.
 */
public interface IEvent {

    /**
     * @return the topic, '/'-separated (e.g. {@code com/acme/orders/PLACED})
     */
    String getTopic();

    /**
     * @return the event's properties, or null for none
     */
    Map<String, Object> getProperties();
}
