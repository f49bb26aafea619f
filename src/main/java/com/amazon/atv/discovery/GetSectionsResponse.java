/*
 * Holds a map from section type to section and builds it from JSON, either from a JsonNode tree or
 * by streaming tokens from a JsonParser. Both parse paths fill a mutable Builder through a table
 * of per-field handlers keyed by JSON field name. A JsonContractException from one field is logged
 * and swallowed, and sections must be present before building. The constructor rejects a null map,
 * and equals, hashCode and toString all depend on sections alone.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * POJO to store and parse a GetSectionsResponse response.
 */
public class GetSectionsResponse {
    @Nonnull
    public final ImmutableMap<SectionType, Section> sections;

    private GetSectionsResponse(@Nonnull final Builder builder) {
        // This check also guards direct use of Builder.build(): a Builder whose sections was never
        // set, or was set to null, throws NullPointerException here instead of producing an
        // instance.
        sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        final boolean returnValue;
        if (o == this) {
            returnValue = true;
        } else if (!(o instanceof GetSectionsResponse)) {
            returnValue = false;
        } else {
            final GetSectionsResponse other = (GetSectionsResponse) o;
            returnValue = Objects.equal(sections, other.sections);
        }
        return returnValue;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(sections);
    }

    @Override
    @Nonnull
    public String toString() {
        return Objects.toStringHelper(this)
            .add("sections", sections)
            .toString();
    }

    /**
     * Implementation of {@link com.amazon.avod.util.json.JsonParser} for parsing JSON representation into {@link
     * GetSectionsResponse} instances.
     */
    public static class Parser extends JacksonJsonParserBase<GetSectionsResponse> {

        @Nonnull
        private final MapParser<SectionType, Section> mSectionMapParser;
        @Nonnull
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // One map parser, built once per Parser, turns each key into a SectionType enum value
            // and each value into a Section; both handler methods below share it.
            mSectionMapParser =
                MapParser.newParser(EnumParser.newParser(SectionType.class), new Section.Parser(objectMapper));
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            // Only the "sections" key is registered, so every other field is skipped by both parse
            // paths.
            fieldParserBuilder.put("sections", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // The node path calls this only for names taken from the node's own field
                    // list, so valueNode is present here.
                    final JsonNode valueNode = node.get(fieldName);
                    final ImmutableMap<SectionType, Section> value;
                    // An explicit JSON null stores null, so after the loop the absence check
                    // receives null exactly as if the field had been missing.
                    if (valueNode.isNull()) {
                        value = null;
                    } else {
                        value = mSectionMapParser.parse(valueNode);
                    }
                    // The assignment happens only after the map parser returns, so a parse that
                    // throws leaves builder.sections with whatever value it had before.
                    builder.sections = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // The handler is entered with the parser on the FIELD_NAME token; this
                    // advances it to the value so the null test and the map parser both start on
                    // the value itself.
                    parser.nextToken();
                    final ImmutableMap<SectionType, Section> value;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        value = null;
                    } else {
                        value = mSectionMapParser.parse(parser);
                    }
                    builder.sections = value;
                }
            });
            mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        @Override
        public GetSectionsResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetSectionsResponse");

            final Builder builder = new GetSectionsResponse.Builder();
            // Unknown field names find no handler and are passed over, so extra fields in the
            // object never cause a failure.
            for (final Iterator<String> fieldNamesIt = node.getFieldNames(); fieldNamesIt.hasNext(); ) {
                final String fieldName = fieldNamesIt.next();
                final FieldParser parser = mFieldParsers.get(fieldName);
                if (parser != null) {
                    try {
                        parser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing GetSectionsResponse so we may drop this "
                                          + "from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.throwIfAbsent(builder.sections, this, "sections");
            return builder.build();
        }

        @Nonnull
        @Override
        public GetSectionsResponse parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetSectionsResponse:Parse");
            try {
                // The caller must already have advanced the parser onto the object's START_OBJECT
                // token. Any other current token is handed to JsonValidator.checkEqual.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new GetSectionsResponse.Builder();
                // Each iteration expects the previous field's handling to leave the parser on the
                // last token of that field's value. The next nextToken() then lands on the
                // following field name or on the token that ends the loop.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token =
                    parser.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // ignore all others
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e,
                                               fieldName + " failed to parse when parsing GetSectionsResponse so we may drop "
                                               + "this from the response (if field was required). Will try to continue"
                                               + " parsing.");
                            }
                        }
                    }
                }
                // The streaming variant also passes the parser's current location, which lets a
                // missing-sections error point into the input.
                JsonParsingUtils.throwIfAbsent(builder.sections, this, "sections", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * One overload per input form; each implementation reads the named field's value and
         * writes the result into the builder.
         */
        private interface FieldParser {
            void parse(String fieldName, JsonNode node, Builder builder)
                throws IOException, JsonParseException, JsonContractException;

            void parse(String fieldName, JsonParser parser, Builder builder)
                throws IOException, JsonParseException, JsonContractException;
        }
    }

    /**
     * Builder for {@link GetSectionsResponse} instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * This field stays null until a field handler assigns it, and build() rejects it if it is
         * still null then.
         */
        public ImmutableMap<SectionType, Section> sections;

        @Nonnull
        public GetSectionsResponse build() {
            return new GetSectionsResponse(this);
        }
    }
}
