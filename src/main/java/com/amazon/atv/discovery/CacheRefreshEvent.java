/*
 * Turns a JSON object into an immutable CacheRefreshEvent with an optional EventType and an
 * optional list of qualifier strings. Parser accepts either a Jackson tree node or a streaming
 * JsonParser, and fills a fresh Builder through a map of per-field FieldParser objects before
 * calling build. Neither field is required, so an empty object {} yields an event with both fields
 * absent. Unknown fields are ignored or skipped, and a field whose parse throws a
 * JsonContractException is logged and left unset while parsing continues.
 */
package com.amazon.atv.discovery;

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
import com.amazon.avod.util.json.EnumParser;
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
 * A cache refresh event triggers a subscriber to do some action
 * on their cache. Either a delta update or full refresh.
 *
 */
public class CacheRefreshEvent {
    /**
     * The event type that indicates a subscriber needs to act
     * @see EventType
     */
    public final Optional<EventType> type;

    /**
     * Qualifiers are specific to the event type. Used to help clarify
     * the action a subscriber needs to take.
     */
    public final Optional<ImmutableList<String>> qualifiers;

    /**
     *
     * @param builder the builder for this object
     */
    private CacheRefreshEvent(final Builder builder) {
        // A missing field and a JSON null both leave the builder field null, which becomes
        // Optional.absent() here.
        this.type = Optional.fromNullable(builder.type);
        this.qualifiers = Optional.fromNullable(builder.qualifiers);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        } else if (!(that instanceof CacheRefreshEvent)) {
            return false;
        }
        final CacheRefreshEvent thatEvent = (CacheRefreshEvent) that;
        // Equality covers both Optionals, and hashCode uses the same pair, so events can serve as
        // keys or be compared inside the policy's list.
        return Objects.equal(type, thatEvent.type)
                && Objects.equal(qualifiers, thatEvent.qualifiers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, qualifiers);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("type", type)
                .add("qualifiers", qualifiers)
                .toString();
    }

    /**
     * Create a builder object from which to construct an immutable
     * CacheRefreshEvent object
     *
     * @see Builder#build()
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Null until a non-null qualifiers array parses.
         */
        @Nullable
        public ImmutableList<String> qualifiers;

        /**
         * Null until a non-null type value parses.
         */
        @Nullable
        public EventType type;

        /**
         * Build an immutable CacheRefreshEvent object
         */
        public CacheRefreshEvent build() {
            return new CacheRefreshEvent(this);
        }
    }

    /**
     * Parses the {@link CacheRefreshEvent} model object.
     */
    public static class Parser extends JacksonJsonParserBase<CacheRefreshEvent> {
        /**
         * Converts a JSON value to an EventType constant. What it does with a name that matches no
         * constant is up to EnumParser.
         */
        private final EnumParser<EventType> mEventTypeParser =
                EnumParser.newParser(EventType.class);

        /**
         * Reads a JSON array of strings into an ImmutableList. It is used by both qualifier paths.
         */
        private final ListParser<String> mStringListParser =
                ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        /**
         * Maps the exact JSON names "type" and "qualifiers" to their handlers. Any other name has
         * no entry.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();

            // JSON null for type is stored as null, not rejected. The type therefore ends up
            // absent, the same as when the field is missing.
            builder.put("type", new FieldParser() {
                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonNode rootNode, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(rootNode, "node");
                        checkNotNull(builder, "builder");

                        final JsonNode fieldValue = rootNode.get(field);

                        final EventType result;
                        if (fieldValue.isNull()) {
                            result = null;
                        } else {
                            result = mEventTypeParser.parse(fieldValue);
                        }

                        builder.type = result;
                    }

                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(parser, "parser");
                        checkNotNull(builder, "builder");

                        // Steps from the FIELD_NAME token onto the value, so that the VALUE_NULL
                        // check and the enum parser both see the value itself.
                        parser.nextToken();

                        final EventType result;
                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            result = null;
                        } else {
                            result = mEventTypeParser.parse(parser);
                        }

                        builder.type = result;
                    }
                });

            // Same null handling as type. {"qualifiers": null} and {} both give absent qualifiers.
            builder.put("qualifiers", new FieldParser() {
                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonNode rootNode, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(rootNode, "node");
                        checkNotNull(builder, "builder");

                        final JsonNode fieldValue = rootNode.get(field);

                        final ImmutableList<String> result;
                        if (fieldValue.isNull()) {
                            result = null;
                        } else {
                            result = mStringListParser.parse(fieldValue);
                        }

                        builder.qualifiers = result;
                    }

                    @Override
                    public final void parse(@Nonnull final String field, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        checkNotNull(field, "fieldName");
                        checkNotNull(parser, "parser");
                        checkNotNull(builder, "builder");

                        // The parser must be on the array's first token before the list parser
                        // reads from it.
                        parser.nextToken();

                        final ImmutableList<String> result;
                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            result = null;
                        } else {
                            result = mStringListParser.parse(parser);
                        }

                        builder.qualifiers = result;
                    }
                });
            mFieldParsers = builder.build();
        }

        @Override
        @Nonnull
        public CacheRefreshEvent parse(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException  {
            // The argument must be an object, because fields are read from it by name.
            throwIfNotObject(rootNode, "CacheRefreshEvent");

            final Builder builder = new Builder();

            final Iterator<String> keyItr = rootNode.getFieldNames();

            while (keyItr.hasNext()) {
                final String field = keyItr.next();
                final FieldParser fieldParser = mFieldParsers.get(field);
                // Only names present in mFieldParsers are handled. The tree path simply does not
                // visit the others, because nothing needs to be skipped in a tree.
                if (fieldParser == null) {
                    continue;
                }

                // If one field fails its contract, the other field can still populate the event.
                // The failure is logged rather than thrown.
                try {
                    fieldParser.parse(field, rootNode, builder);
                } catch (final JsonContractException ex) {
                    DLog.exception(ex, field + " failed to parse when parsing CacheRefreshEvent "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            // No required-field check exists here, unlike CacheControlPolicy, so any object that
            // passes throwIfNotObject produces an event.
            return builder.build();
        }

        @Override
        @Nonnull
        public CacheRefreshEvent parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException  {
            // The finally block below closes the trace on every exit, including exceptions.
            final TraceKey traceKey = Profiler.beginTrace(TraceLevel.DEBUG, "CacheRefreshEvent:Parse");
            try {
                // Precondition: the parser is already on this object's START_OBJECT token. This
                // holds when the parser is called from a list parser or a parent parser.
                checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();

                JsonToken curToken;
                for (curToken = parser.nextToken(); isInsideObject(curToken); curToken = parser.nextToken()) {
                    if (curToken != FIELD_NAME) {
                        continue;
                    }

                    // The current token is a FIELD_NAME, so getCurrentName returns the key being
                    // read.
                    final String curFieldName = parser.getCurrentName();
                    final FieldParser fieldParser = mFieldParsers.get(curFieldName);
                    if (fieldParser == null) {
                        // For an unrecognised key, the parser moves to its value and skipChildren
                        // consumes any nested structure. The next loop step then lands on the
                        // following field name or the end of the object.
                        parser.nextToken();
                        parser.skipChildren();
                        continue;
                    }

                    try {
                        fieldParser.parse(curFieldName, parser, builder);
                    } catch (final JsonContractException ex) {
                        DLog.exception(ex, curFieldName + " failed to parse when parsing CacheRefreshEvent "
                                + "so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }

                // The loop has consumed tokens up to where isInsideObject stopped accepting them,
                // and the event is built from whatever fields parsed.
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }


        /**
         * A handler reads one named field from either input form and stores the result on the
         * Builder it is given. The two methods keep the tree and streaming paths in agreement.
         */
        private interface FieldParser {
            void parse(@Nonnull final String field,
                         @Nonnull final JsonNode parent,
                         @Nonnull final Builder builder) throws IOException,
                    JsonParseException,
                    JsonContractException;

            void parse(@Nonnull final String field,
                         @Nonnull final JsonParser parser,
                         @Nonnull final Builder builder) throws IOException,
                    JsonParseException,
                    JsonContractException;
        }
    }
}
