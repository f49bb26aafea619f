// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.perf;

import com.google.common.base.Preconditions;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Times named pieces of work and logs how long each took.
 */
public final class Profiler {
    private static final Logger LOGGER = Logger.getLogger(Profiler.class.getName());

    /**
     * How detailed a trace is. DEBUG traces are logged at FINE.
     */
    public enum TraceLevel {
        DEBUG(Level.FINE);

        private final Level mLogLevel;

        TraceLevel(final Level logLevel) {
            mLogLevel = logLevel;
        }
    }

    private Profiler() {
    }

    @Nonnull
    public static TraceKey beginTrace(@Nonnull final TraceLevel level, @Nonnull final String name) {
        return new TraceKey(Preconditions.checkNotNull(level, "level"), Preconditions.checkNotNull(name, "name"), System.nanoTime());
    }

    public static void endTrace(@Nonnull final TraceKey trace) {
        if (LOGGER.isLoggable(trace.mLevel.mLogLevel)) {
            final long elapsedNanos = System.nanoTime() - trace.mStartNanos;
            LOGGER.log(trace.mLevel.mLogLevel, "{0} took {1} us", new Object[] {trace.mName, elapsedNanos / 1000});
        }
    }
}
