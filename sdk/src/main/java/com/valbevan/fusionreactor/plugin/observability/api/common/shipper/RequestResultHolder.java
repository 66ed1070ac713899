package com.valbevan.fusionreactor.plugin.observability.api.common.shipper;

/**
 * The outcome of one export request, as reported by {@link ITelemetryShipper}.
 */
public class RequestResultHolder {

    /**
     * What the size counts.
     */
    public enum SizeType {
        BYTES,
        ITEMS
    }

    private final boolean success;
    private final SizeType sizeType;
    /**
     * The number is only meaningful with sizeType: the same value counts bytes for one exporter
     * and items for another.
     */
    private final long size;
    private final long statusCode;
    private final String errorMessage;
    /**
     * Stamped when the holder is constructed, so it must be built as the request ends for getTime
     * to be right.
     */
    private final long time = System.currentTimeMillis();

    /**
     * @param statusCode the HTTP status, or -1 when none was received or it is not known
     */
    public RequestResultHolder(boolean success, SizeType sizeType, long size, long statusCode, String errorMessage) {
        this.success = success;
        this.sizeType = sizeType;
        this.size = size;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public SizeType getSizeType() {
        return sizeType;
    }

    public long getSize() {
        return size;
    }

    public long getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * When the request ended, in epoch milliseconds.
     */
    public long getTime() {
        return time;
    }
}
