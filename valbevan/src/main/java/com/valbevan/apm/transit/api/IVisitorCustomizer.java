package com.valbevan.apm.transit.api;

/**
 * Narrows the transactions a transit query visits; see {@link ITransit#query}.
 */
public interface IVisitorCustomizer {
}
