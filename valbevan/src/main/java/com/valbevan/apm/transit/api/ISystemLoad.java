package com.valbevan.apm.transit.api;

/**
 * The load of the system or of one flavour; see {@link ITransit#getSystemLoad()}.
 */
public interface ISystemLoad {
}
