// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util;

import com.google.common.base.Joiner;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Logging for the library, through java.util.logging.
 */
public final class DLog {
    private static final Logger LOGGER = Logger.getLogger(DLog.class.getName());

    private DLog() {
    }

    /**
     * Logs an exception as a warning, with the message parts joined by spaces.
     */
    public static void exception(@Nonnull final Throwable throwable, @Nonnull final Object... message) {
        LOGGER.log(Level.WARNING, Joiner.on(' ').useForNull("null").join(message), throwable);
    }
}
