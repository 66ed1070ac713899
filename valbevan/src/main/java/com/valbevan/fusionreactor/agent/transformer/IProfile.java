package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.util.Set;
import java.util.logging.Level;

/**
 * Timings of the steps of one class transformation, printed to the "pointcuts" log in debug mode
 * for classes that matched.
 */
public interface IProfile {

    /**
     * Records the time since the previous checkpoint, or since creation for the first one, under
     * this name.
     */
    void checkPoint(String name);

    /**
     * Only a non-empty set makes print write a line.
     */
    void setMatched(Set<IPointCut> matched);

    void end();

    /**
     * Writes nothing unless setMatched was given a non-empty set.
     */
    void print();

    /**
     * Creates profiles: timing ones in debug mode, else one that keeps nothing.
     */
    class Factory {

        /**
         * One shared instance that keeps nothing, so outside debug mode each class transformation
         * costs no allocation for profiling.
         */
        private static final IProfile NONE = new IProfile() {
            @Override
            public void checkPoint(String name) {
            }

            @Override
            public void setMatched(Set<IPointCut> matched) {
            }

            @Override
            public void end() {
            }

            @Override
            public void print() {
            }
        };

        public static IProfile createProfile(String className, String name) {
            return FusionLoggerServiceHook.FR_DEBUG ? new TimingProfile(className, name) : NONE;
        }
    }

    /**
     * Keeps the time since the previous checkpoint for each checkpoint.
     */
    class TimingProfile implements IProfile {
        private final StringBuilder steps = new StringBuilder();
        private final String className;
        private final String name;
        private final long start = System.nanoTime();
        /**
         * Starts at the creation time, so the first checkpoint measures from construction.
         */
        private long last = start;
        private Set<IPointCut> matched;

        TimingProfile(String className, String name) {
            this.className = className;
            this.name = name;
        }

        @Override
        public void checkPoint(String checkPoint) {
            long now = System.nanoTime();
            // Each step appends text such as " Start matching=1200ns" to the line.
            steps.append(' ').append(checkPoint).append('=').append(now - last).append("ns");
            last = now;
        }

        @Override
        public void setMatched(Set<IPointCut> matched) {
            this.matched = matched;
        }

        @Override
        public void end() {
            // end is a checkpoint itself, so the time after the last named step is kept as "end".
            checkPoint("end");
        }

        @Override
        public void print() {
            // Only classes that matched a pointcut are worth a line.
            if (matched != null && !matched.isEmpty()) {
                // total is taken at print time, so it can be slightly larger than the sum of the
                // steps.
                FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                        String.format("%s %s total=%dns%s", name, className, System.nanoTime() - start, steps));
            }
        }
    }
}
