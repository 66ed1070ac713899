package com.valbevan.apm.transit.api;

/**
 * Renders a {@link Context} for display; see {@link ITransit#getRenderer(Context)}.
 */
public interface IContextRenderer {
}
