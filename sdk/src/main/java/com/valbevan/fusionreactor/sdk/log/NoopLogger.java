package com.valbevan.fusionreactor.sdk.log;

import com.valbevan.fusionreactor.sdk.ISdkProvider;
import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.api.logs.LoggerProvider;

/**
 * A logger whose records go nowhere.
 */
public class NoopLogger {

    /**
     * Created once when the class loads and shared by every caller.
     */
    private static final Logger INSTANCE = LoggerProvider.noop().get(ISdkProvider.LIB_NAME);

    public static Logger getInstance() {
        return INSTANCE;
    }
}
