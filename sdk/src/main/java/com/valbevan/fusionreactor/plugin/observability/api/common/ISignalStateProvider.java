package com.valbevan.fusionreactor.plugin.observability.api.common;

import com.valbevan.fusionreactor.api.ISignalState;

/**
 * The service that tells which signals may be shipped under the current license and settings.
 */
public interface ISignalStateProvider extends ISignalState {
}
