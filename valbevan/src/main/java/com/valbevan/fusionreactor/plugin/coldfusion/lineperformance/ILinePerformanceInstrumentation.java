package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

/**
 * Per-request line performance tracking of a CFML engine: started when a request enters the engine
 * and finished when it leaves.
 */
public interface ILinePerformanceInstrumentation {

    void initializeThreadTracker();

    void finishThreadTracker(long nanoTime);
}
