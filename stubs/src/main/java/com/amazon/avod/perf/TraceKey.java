// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.perf;

import javax.annotation.concurrent.Immutable;

/**
 * One running trace: its level, name and start time.
 */
@Immutable
public final class TraceKey {
    final Profiler.TraceLevel mLevel;
    final String mName;
    final long mStartNanos;

    TraceKey(final Profiler.TraceLevel level, final String name, final long startNanos) {
        mLevel = level;
        mName = name;
        mStartNanos = startNanos;
    }
}
