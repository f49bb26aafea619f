/*
 * Holds one action as an immutable value: optional analytics and text, a version number and a
 * required action type. A mutable Builder collects the field values, and build() passes it to the
 * protected constructor. The constructor turns null analytics and text into absent Optionals and
 * rejects a null type. Equality, hashing and toString all use the same four fields.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

public class Action {
    
    public final Optional<Analytics> analytics;
    
    public final int version;
    
    public final ActionType type;
    
    public final Optional<String> text;
    
    protected Action(@Nonnull final Builder builder) {
        this.analytics = Optional.fromNullable(builder.analytics);
        // Builder.version is an Integer, so leaving it null makes this unboxing throw
        // NullPointerException before the type check runs.
        this.version = builder.version;
        // A missing type fails construction with a NullPointerException carrying this message, so
        // every Action has a type.
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.text = Optional.fromNullable(builder.text);
    }
    
    @Override
    public boolean equals(final Object obj) {
        boolean eq = false;
        if (obj == this) {
            eq = true;
        } else if (!(obj instanceof Action)) {
            eq = false;
        } else {
            final Action o = (Action) obj;
            eq = Objects.equal(analytics, o.analytics);
            // The int values are boxed for Objects.equal, which compares them by value.
            eq = eq && Objects.equal(version, o.version);
            eq = eq && Objects.equal(type, o.type);
            eq = eq && Objects.equal(text, o.text);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(analytics, version, type, text);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
          .add("analytics", analytics)
          .add("version", version)
          .add("type", type)
          .add("text", text)
          .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public Analytics analytics;
        
        public Integer version;
        
        public ActionType type;
        
        public String text;

        public Builder() {
        }
        
        @Nonnull
        public Action build() {
            return new Action(this);
        }
    }
    
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Action> {
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // Parsing is left to the PolymorphicJsonParser base, which is given the action-type
            // map function from ParserConstants.
            super(objectMapper, ParserConstants.ACTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
