// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Factories that spare callers the type arguments.
 */
public final class FactoryUtils {
    private FactoryUtils() {
    }

    @Nonnull
    public static <T> AtomicReference<T> newAtomicReference() {
        return new AtomicReference<>();
    }
}
