/*
 * Abstract root of the feature configs. Each concrete config is built from its own Builder
 * subclass, and the protected constructor takes that builder but reads nothing from it at this
 * level.
 */
package com.amazon.atv.featureconfig;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Base of the feature configs. It holds no fields of its own, so any two configs are equal as far
 * as it is concerned.
 */
public abstract class Config {
    /**
     * Builder of a concrete config.
     */
    @VisibleForTesting @NotThreadSafe
    public abstract static class Builder {
        public abstract Config build();
    }

    protected Config(final Builder builder) {
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        return obj instanceof Config;
    }

    @Override
    public int hashCode() {
        // The constant hash stays consistent with equals, which matches every Config.
        return 0;
    }
}
