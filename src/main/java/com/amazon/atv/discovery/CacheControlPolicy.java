/*
 * Turns a JSON object into an immutable CacheControlPolicy holding an optional list of
 * CacheRefreshEvent entries, a max age in seconds and a required version. Parser works from either
 * a Jackson tree node or a streaming JsonParser. Both paths fill a fresh Builder through a
 * name-keyed map of FieldParser objects, then call build. Refresh events are delegated to
 * CacheRefreshEvent.Parser, wrapped in a ListParser. A field that breaks its contract is logged
 * and skipped, so one bad field does not stop the parse, but a version that never parses still
 * stops the result after the field loop.
 */
package com.amazon.atv.discovery;

import static com.amazon.avod.util.json.JsonParsingUtils.throwIfAbsent;
import static com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject;
import static com.amazon.avod.util.json.JsonValidator.checkEqual;
import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.amazon.org.codehaus.jackson.JsonToken.FIELD_NAME;
import static com.amazon.org.codehaus.jackson.JsonToken.START_OBJECT;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The cache control policy message informs the subscriber on when to
 * refresh its cache and how often/whether the subscriber needs to do
 * a full refresh.
 */
public class CacheControlPolicy {
    /**
     * The refresh events that cause a subscriber to need to refresh its cache.
     *
     * @see CacheRefreshEvent
     */
    public final Optional<ImmutableList<CacheRefreshEvent>> refreshEvents;

    /**
     * Functions as an expiration time for the cache, in seconds.
     */
    public final int maxAgeSeconds;

    /**
     * The version of this policy. The parser requires this field.
     */
    public final int version;

    /**
     * A builder whose refreshEvents is null, either because the field was missing or because it
     * was JSON null, yields Optional.absent(). The builder's version is unboxed into the int
     * field, so it must be set before build; both parse methods check it first.
     */
    private CacheControlPolicy(final Builder builder) {
        this.refreshEvents = Optional.fromNullable(builder.refreshEvents);
        this.maxAgeSeconds = builder.maxAgeSeconds;
        this.version = builder.version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        } else if (!(that instanceof CacheControlPolicy)) {
            return false;
        }
        // All three fields take part in equality, and hashCode uses the same three, so the two
        // stay consistent. The Optional comparison compares the wrapped event lists element by
        // element.
        CacheControlPolicy thatQuota = (CacheControlPolicy) that;
        return Objects.equal(refreshEvents, thatQuota.refreshEvents)
                && Objects.equal(maxAgeSeconds, thatQuota.maxAgeSeconds)
                && Objects.equal(version, thatQuota.version);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(refreshEvents, maxAgeSeconds, version);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("refreshEvents", refreshEvents)
                .add("maxAgeSeconds", maxAgeSeconds)
                .add("version", version)
                .toString();
    }

    /**
     * Create a builder object from which to construct an immutable
     * CacheControlPolicy object
     *
     * @see Builder#build()
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Stays 0 when the JSON has no maxAgeSeconds, or when its value is null, because that
         * field parser throws before assigning.
         */
        public int maxAgeSeconds;
        /**
         * Null here becomes Optional.absent() in the built policy.
         */
        @Nullable
        public ImmutableList<CacheRefreshEvent> refreshEvents;
        /**
         * Stays null unless a version entry parses. Both parse methods check this field after the
         * field loop.
         */
        public Integer version;

        /**
         * Build an immutable CacheControlPolicy object
         */
        public CacheControlPolicy build() {
            // The policy copies the builder's field references, so reusing the builder afterwards
            // does not change policies already built.
            return new CacheControlPolicy(this);
        }
    }

    /**
     * Parses the cache control policy model object and the {@link CacheRefreshEvent} that it holds
     */
    public static class Parser extends JacksonJsonParserBase<CacheControlPolicy> {
        /**
         * Built once per Parser and shared by both refreshEvents paths. Each element is parsed by
         * a CacheRefreshEvent.Parser on the same ObjectMapper.
         */
        private final ListParser<CacheRefreshEvent> mCacheRefreshEventsParser;
        /**
         * Keys are the exact, case-sensitive JSON field names. A name with no entry is ignored by
         * the tree path and skipped over by the streaming path.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /**
         * Create an instance of the parser.
         *
         * @param objectMapper the JSON mapper
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mCacheRefreshEventsParser =
                    ListParser.newParser(new CacheRefreshEvent.Parser(objectMapper));

            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();

            // maxAgeSeconds is a primitive int, so JSON null is rejected with a
            // JsonContractException rather than stored. The caller catches that exception, and the
            // builder keeps its default of 0.
            builder.put("maxAgeSeconds", new FieldParser() {
                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonNode rootNode, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(rootNode, "node");
                        checkNotNull(builder, "builder");

                        // On the tree path the name comes from the object's own field names, so
                        // get finds the node. A JSON null arrives as a node whose isNull() is
                        // true, not as a Java null.
                        final JsonNode fieldValue = rootNode.get(field);

                        if (fieldValue.isNull()) {
                            throw new JsonContractException("primitive field maxAgeSeconds can't be null");
                        }

                        builder.maxAgeSeconds = SimpleParsers.parsePrimitiveInt(fieldValue);
                    }

                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(parser, "parser");
                        checkNotNull(builder, "builder");

                        // The streaming parser is positioned on the FIELD_NAME token. This moves
                        // it onto the value before the value is inspected or parsed.
                        parser.nextToken();

                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field maxAgeSeconds can't be null");
                        }

                        builder.maxAgeSeconds = SimpleParsers.parsePrimitiveInt(parser);
                    }
                });

            // Unlike the primitive fields, a JSON null here is accepted. It gives the same absent
            // Optional as a missing field, so callers cannot tell the two cases apart.
            builder.put("refreshEvents", new FieldParser() {
                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonNode rootNode, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(rootNode, "node");
                        checkNotNull(builder, "builder");

                        final JsonNode fieldValue = rootNode.get(field);

                        final ImmutableList<CacheRefreshEvent> result;
                        if (fieldValue.isNull()) {
                            result = null;
                        } else {
                            result = mCacheRefreshEventsParser.parse(fieldValue);
                        }

                        builder.refreshEvents = result;
                    }

                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(parser, "parser");
                        checkNotNull(builder, "builder");

                        parser.nextToken();

                        final ImmutableList<CacheRefreshEvent> result;
                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            result = null;
                        } else {
                            // Hands the parser, now positioned on the value's first token, to the
                            // list parser, which reads the events from there.
                            result = mCacheRefreshEventsParser.parse(parser);
                        }

                        builder.refreshEvents = result;
                    }
                });

            // Same null rule as maxAgeSeconds, but here the rejection matters more. The exception
            // is caught, builder.version stays null, and the check after the field loop then
            // rejects the whole object.
            builder.put("version", new FieldParser() {
                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonNode rootNode, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(rootNode, "node");
                        checkNotNull(builder, "builder");

                        final JsonNode fieldValue = rootNode.get(field);

                        if (fieldValue.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }

                        builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                    }

                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(parser, "parser");
                        checkNotNull(builder, "builder");

                        parser.nextToken();

                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }

                        builder.version = SimpleParsers.parsePrimitiveInt(parser);
                    }
                });
            // The map is immutable once the constructor finishes, so field lookups during parsing
            // do not change it.
            mFieldParsers = builder.build();
        }

        @Override
        @Nonnull
        public CacheControlPolicy parse(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException  {
            // The argument must be a JSON object, since the loop below reads it by field name.
            throwIfNotObject(rootNode, "CacheControlPolicy");

            final Builder builder = new Builder();

            final Iterator<String> keyItr = rootNode.getFieldNames();

            while (keyItr.hasNext()) {
                final String field = keyItr.next();
                final FieldParser fieldParser = mFieldParsers.get(field);
                if (fieldParser == null) {
                    continue;
                }

                // A contract failure in one field is logged and parsing moves on to the next
                // field. For example, {"version": 2, "maxAgeSeconds": null} still yields a policy
                // with version 2 and maxAgeSeconds 0.
                try {
                    fieldParser.parse(field, rootNode, builder);
                } catch (final JsonContractException ex) {
                    DLog.exception(ex, field + " failed to parse when parsing CacheControlPolicy "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            // Here version is null only if no version entry parsed. A missing version and a null
            // version both end up at this check.
            throwIfAbsent(builder.version, this, "version");

            return builder.build();
        }

        @Override
        @Nonnull
        public CacheControlPolicy parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException  {
            // The trace is ended in the finally block, so it closes even when parsing throws.
            final TraceKey traceKey = Profiler.beginTrace(TraceLevel.DEBUG, "CacheControlPolicy:Parse");
            try {
                // Precondition: the caller has already advanced the parser onto the object's
                // START_OBJECT token.
                checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();

                JsonToken curToken;
                // Each iteration reads one token. The loop keeps going for as long as
                // isInsideObject accepts the token it was given.
                for (curToken = parser.nextToken(); isInsideObject(curToken); curToken = parser.nextToken()) {
                    // Any token that is not a field name is passed over, such as a token a field
                    // parser left the parser on after reading its value.
                    if (curToken != FIELD_NAME) {
                        continue;
                    }

                    final String curFieldName = parser.getCurrentName();
                    final FieldParser fieldParser = mFieldParsers.get(curFieldName);
                    if (fieldParser == null) {
                        // Moves onto the unknown field's value, and skipChildren jumps past a
                        // nested object or array. Without this, field names nested inside, such as
                        // {"extra": {"version": 9}}, would be matched as this object's own fields.
                        parser.nextToken();
                        parser.skipChildren();
                        continue;
                    }

                    try {
                        fieldParser.parse(curFieldName, parser, builder);
                    } catch (final JsonContractException ex) {
                        DLog.exception(ex, curFieldName + " failed to parse when parsing CacheControlPolicy "
                                + "so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }

                // Passing the current location lets the failure report where in the input the
                // object ended.
                throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());

                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }


        /**
         * Each known field needs both forms so that the tree path and the streaming path accept
         * the same fields with the same null rules. Every implementation writes its result
         * straight into the shared Builder.
         */
        private interface FieldParser {
            void parse(@Nonnull final String field, @Nonnull final JsonNode parent, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
            void parse(@Nonnull final String field, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }
    }
}
