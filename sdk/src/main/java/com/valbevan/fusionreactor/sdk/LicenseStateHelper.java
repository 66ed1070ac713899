/*
 * Tracks the export destination for metrics, logs and traces, and an enabled flag for each that
 * combines that destination with the current license. Setting a destination recomputes that
 * signal's flag at once. After a license change, updateLicenseChange recomputes all three flags
 * from the stored destinations. The fields are volatile so other threads see new values, but a
 * destination and its flag are written in two separate steps.
 */
package com.valbevan.fusionreactor.sdk;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;

import java.util.StringJoiner;

/**
 * Helper class to abstract away checking and updating the current state.
 */
public class LicenseStateHelper {

    private final ILicense license;

    /**
     * Destinations stay null until set. A null destination is not NONE, so it counts as enabled
     * whenever the license allows.
     */
    private volatile SdkConfigResponse.DestinationType metricsDestination;
    private volatile boolean metricsEnabled;

    private volatile SdkConfigResponse.DestinationType logsDestination;
    private volatile boolean logsEnabled;

    private volatile SdkConfigResponse.DestinationType tracesDestination;
    private volatile boolean tracesEnabled;

    public LicenseStateHelper(ILicense license) {
        this.license = license;
    }

    /**
     * Set the metric's destination.
     */
    public void setMetricsDestination(SdkConfigResponse.DestinationType destination) {
        this.metricsDestination = destination;
        this.metricsEnabled = calculatedEnabledState(destination);
    }

    /**
     * Set the log's destination.
     */
    public void setLogsDestination(SdkConfigResponse.DestinationType destination) {
        this.logsDestination = destination;
        this.logsEnabled = calculatedEnabledState(destination);
    }

    /**
     * Set the trace's destination.
     */
    public void setTracesDestination(SdkConfigResponse.DestinationType destination) {
        this.tracesDestination = destination;
        this.tracesEnabled = calculatedEnabledState(destination);
    }

    /**
     * Recalculate the current enabled state.
     * <p>
     * Typically called after a license change.
     *
     * @return whether the metrics enabled state changed
     */
    public boolean updateLicenseChange() {
        // Only a change in the metrics flag is reported; log and trace flags are recomputed
        // without a result. Example: metrics were enabled and the license becomes unlicensed, so
        // the flag turns false and this returns true.
        boolean previousMetricsState = this.metricsEnabled;
        this.metricsEnabled = calculatedEnabledState(metricsDestination);
        this.logsEnabled = calculatedEnabledState(logsDestination);
        this.tracesEnabled = calculatedEnabledState(tracesDestination);
        return this.metricsEnabled != previousMetricsState;
    }

    /**
     * Calculates whether a signal with the given destination is enabled.
     */
    private boolean calculatedEnabledState(SdkConfigResponse.DestinationType destination) {
        // A signal is enabled only when the product is licensed, the license is either cloud or
        // shipping OTel data, and the destination is not NONE.
        return license.isLicensed() && (license.isCloud() || license.isShippingOtelData()) && destination != SdkConfigResponse.DestinationType.NONE;
    }

    /**
     * Are metrics enabled.
     */
    public boolean metricsEnabled() {
        return this.metricsEnabled;
    }

    /**
     * Are logs enabled.
     */
    public boolean logsEnabled() {
        return this.logsEnabled;
    }

    /**
     * Are traces enabled.
     */
    public boolean tracesEnabled() {
        return this.tracesEnabled;
    }

    @Override
    public String toString() {
        // Output looks like LicenseState{metrics_enabled=true, metrics_destination=..., ...},
        // covering all six fields.
        final StringJoiner stringJoiner = new StringJoiner(", ", "LicenseState{", "}");
        stringJoiner.add("metrics_enabled=" + metricsEnabled);
        stringJoiner.add("metrics_destination=" + metricsDestination);
        stringJoiner.add("logs_enabled=" + logsEnabled);
        stringJoiner.add("logs_destination=" + logsDestination);
        stringJoiner.add("traces_enabled=" + tracesEnabled);
        stringJoiner.add("traces_destination=" + tracesDestination);
        return stringJoiner.toString();
    }
}
