/*
 * Three boolean flags for metrics, logs and traces, with no setters.
 */
package com.valbevan.fusionreactor.api;

public interface ISignalState {
	public abstract boolean metricsEnabled();
	public abstract boolean logsEnabled();
	public abstract boolean tracesEnabled();
}
