package com.valbevan.fusionreactor.capi.event;

/**
 * Receives the events of a topic it subscribed to.
 */
public interface IEventHandler {

    /**
     * event.getProperties() may be null.
     */
    void handleEvent(IEvent event);
}
