/*
 * Models an accessibility fragment, which adds an optional title to the version and validUntil
 * values inherited from the base fragment, and builds it from JSON either as a JsonNode tree or as
 * a stream of JsonParser tokens. Both parse paths fill a fresh mutable Builder by looking up each
 * field name in a shared map of FieldParser handlers, created once in the Parser constructor. A
 * handler that throws JsonContractException is logged and its field left unset, so parsing
 * continues. Only after all fields are read is version required, and then build wraps the
 * collected values.
 */
package com.amazon.atv.title.v1.fragment.accessibility.v1;

import com.amazon.atv.title.v1.AccessibilityFragment;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Domain model object for AccessibilityFragmentV1.
 */
public class AccessibilityFragmentV1 extends AccessibilityFragment {
    /**
     * Absent when the JSON omitted the field, sent an explicit null, or the title handler failed
     * its contract check.
     */
    public final Optional<String> title;

    /**
     * The base constructor takes the inherited fields from the same builder; fromNullable turns a
     * null builder title into Optional.absent.
     */
    private AccessibilityFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        title = Optional.fromNullable(builder.title);
    }

    /**
     * Equality needs both the base fields, checked by super.equals, and the title to match;
     * instanceof also accepts subclasses of this type.
     */
    @SuppressWarnings("OrphanedFormatString")
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof AccessibilityFragmentV1)) {
            return false;
        } else {
            AccessibilityFragmentV1 that = (AccessibilityFragmentV1)obj;
            return super.equals(obj) && Objects.equal(this.title, that.title);
        }
    }

    @SuppressWarnings("OrphanedFormatString")
    @Override
    public int hashCode() {
        // Mixes the base hash with the title so that objects equal under equals also hash equally.
        return Objects.hashCode(super.hashCode(), title);
    }

    @Override
    public String toString() {
        // Prints only the title; inherited fields such as version do not appear here.
        return Objects.toStringHelper(this)
              .add("title", title)
              .toString();
    }

    /**
     * Field parsers assign the public fields directly; a new Builder is made for each parse call,
     * so an instance is never shared between calls.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends AccessibilityFragment.Builder {
        public String title;

        public AccessibilityFragmentV1 build() {
            return new AccessibilityFragmentV1(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<AccessibilityFragmentV1> {
        private interface FieldParser {
            void parse(@Nonnull final String fieldName,
                       @Nonnull final JsonNode node,
                       @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull final String fieldName,
                       @Nonnull final JsonParser parser,
                       @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * All three fields point to the same StringParser singleton; the separate names only mark
         * which field each one parses.
         */
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Keys are the exact JSON field names; any name not in this map is ignored by the tree
         * parser and skipped by the stream parser.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            final ImmutableMap.Builder<String, FieldParser> fieldParsers = ImmutableMap.builder();
            // Writes into the version field inherited from the base builder, which parse later
            // checks as mandatory.
            fieldParsers.put("version", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // The field name comes from this node's own field list, so the child exists;
                    // an explicit JSON null yields a null version, which the later presence check
                    // rejects.
                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mFragmentVersionParser.parse(valueNode);
                    }
                    builder.version = value;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser parser,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // On entry the parser sits on the FIELD_NAME token; this moves it onto the
                    // value, and the calling loop's next nextToken call moves past it.
                    parser.nextToken();

                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mFragmentVersionParser.parse(parser);
                    }
                    builder.version = value;
                }
            });
            // Same pattern as version, filling the inherited validUntil field; unlike version it
            // is not checked for presence afterwards.
            fieldParsers.put("validUntil", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // Explicit null and a successfully parsed string are the only two outcomes
                    // here; other value types are left to the StringParser to accept or reject.
                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mValidUntilTimestampParser.parse(valueNode);
                    }
                    builder.validUntil = value;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser parser,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    parser.nextToken();

                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mValidUntilTimestampParser.parse(parser);
                    }
                    builder.validUntil = value;
                }
            });
            // Fills the title that the constructor wraps in an Optional, so null here becomes
            // Optional.absent.
            fieldParsers.put("title", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonNode node,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode valueNode = node.get(fieldName);
                    final String value;
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mStringParser.parse(valueNode);
                    }
                    builder.title = value;
                }

                @Override
                public void parse(@Nonnull final String fieldName,
                                  @Nonnull final JsonParser parser,
                                  @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Advance onto the value token before testing for VALUE_NULL, the same as in
                    // the other stream handlers.
                    parser.nextToken();

                    final String value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mStringParser.parse(parser);
                    }
                    builder.title = value;
                }
            });
            // The built map is immutable, so every later parse call reads the same three handlers.
            mFieldParsers = fieldParsers.build();
        }

        @Override
        @Nonnull
        public AccessibilityFragmentV1 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field lookups.
            JsonParsingUtils.throwIfNotObject(node, "AccessibilityFragmentV1");
            final Builder builder = new Builder();
            // Fields are handled in the order the node reports them, and unknown names fall
            // through without effect.
            for (final Iterator<String> itr = node.getFieldNames(); itr.hasNext();) {
                final String fieldName = itr.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing AccessibilityFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // A missing version, an explicit null, and one whose handler failed all leave
            // builder.version null, and each of these makes the parse fail here.
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");

            return builder.build();
        }

        @Override
        @Nonnull
        public AccessibilityFragmentV1 parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block so it ends even when parsing throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "AccessibilityFragmentV1:Parse");
            try {
                // The caller must leave the parser on the object's START_OBJECT token before
                // calling this.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new Builder();
                // Each pass reads one token and the loop stops once isInsideObject reports that
                // the token no longer belongs to this object; value tokens left by handlers are
                // stepped over by the next nextToken.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Move onto the unknown field's value, then skipChildren jumps over a
                            // whole nested object or array; a scalar value is simply left as the
                            // current token.
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing AccessibilityFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }

                // Same mandatory version check as the tree path, with the current stream location
                // added for error reporting.
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());

                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }
}
