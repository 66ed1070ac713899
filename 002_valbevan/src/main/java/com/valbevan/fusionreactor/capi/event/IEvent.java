package com.valbevan.fusionreactor.capi.event;

/**
 * An event sent through the plug-in platform's event bus.
 */
public interface IEvent {
}
