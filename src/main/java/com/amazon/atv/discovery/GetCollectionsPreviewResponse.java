/*
 * Wraps a single required Collections value and builds it from JSON by the same two routes as the
 * request class: a JsonNode tree or a streaming JsonParser positioned on the opening brace. The
 * nested value is handed to a Collections.Parser built from the same ObjectMapper. Unknown keys
 * are skipped, a JsonContractException for the field is logged, and throwIfAbsent runs on
 * collections before build().
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable wrapper; the constructor ensures collections is non-null, so equals, hashCode and
 * toString work on a non-null value.
 */
public class GetCollectionsPreviewResponse {

    public final Collections collections;

    private GetCollectionsPreviewResponse(final Builder builder) {
        // Throws NullPointerException if the builder's collections is still null.
        collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        } else if (!(that instanceof GetCollectionsPreviewResponse)) {
            return false;
        } else {
            final GetCollectionsPreviewResponse other = (GetCollectionsPreviewResponse)that;
            return Objects.equal(collections, other.collections);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            collections
        );
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("collections", collections)
            .toString();
    }

    /**
     * Mutable and unchecked until build(); each build() call makes a new response from the current
     * value.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Collections collections;

        public GetCollectionsPreviewResponse build() {
            return new GetCollectionsPreviewResponse(this);
        }
    }

    /**
     * Uses the same table-driven scheme as the request parser, with a single entry whose value is
     * parsed by a nested parser.
     */
    public static class Parser extends JacksonJsonParserBase<GetCollectionsPreviewResponse> {

        private interface FieldParser {

            void parse(String fieldName, JsonNode object, Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(String fieldName, JsonParser parser, Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Created in the constructor from the same ObjectMapper this parser receives, so the
         * nested parse shares the mapper.
         */
        private final Collections.Parser mCollectionsParser;

        private final ImmutableMap<String, FieldParser> mFieldParsers;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mCollectionsParser = new Collections.Parser(objectMapper);

            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("collections", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode object, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(object, "object");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode fieldObject = object.get(fieldName);
                    final Collections collections;
                    // A JSON null for collections leaves the builder field null, and the
                    // throwIfAbsent check after the loop then gets a null field.
                    if (fieldObject.isNull()) {
                        collections = null;
                    } else {
                        collections = mCollectionsParser.parse(fieldObject);
                    }
                    builder.collections = collections;
                }


                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Steps from the field name onto the value so that the nested parser, or the
                    // VALUE_NULL test, sees the value's first token.
                    parser.nextToken();
                    final Collections collections;
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        collections = null;
                    } else {
                        // The nested parser receives the parser while it is on the value's first
                        // token, which it needs to be START_OBJECT for its own precondition check.
                        collections = mCollectionsParser.parse(parser);
                    }
                    builder.collections = collections;
                }
            });
            mFieldParsers = fieldParserBuilder.build();
        }

        @Override
        @Nonnull
        public GetCollectionsPreviewResponse parse(@Nonnull final JsonNode object) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(object, "GetCollectionsPreviewResponse");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = object.getFieldNames();

            // Keys other than "collections" have no entry and are passed over.
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    // A JsonContractException inside the nested parse is caught here, so it only
                    // leaves collections unset; errors of other types end the parse.
                    try {
                        fieldParser.parse(fieldName, object, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing GetCollectionsPreviewResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The only required field; if it is missing, null or failed, it reaches throwIfAbsent
            // before the constructor's null check.
            JsonParsingUtils.throwIfAbsent(builder.collections, this, "collections");

            return builder.build();
        }

        @Override
        @Nonnull
        public GetCollectionsPreviewResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Closed in finally, so the trace ends even when parsing throws.
            final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetCollectionsPreviewResponse:Parse");
            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                final Builder builder = new Builder();

                JsonToken token = parser.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        // An unknown field's value, including any nested object or array, is
                        // skipped as one unit.
                        if (fieldParser == null) {
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing GetCollectionsPreviewResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }

                    token = parser.nextToken();
                }

                // Reports the parser position after the loop as the location.
                JsonParsingUtils.throwIfAbsent(builder.collections, this, "collections", parser.getCurrentLocation());

                return builder.build();

            } finally {
                Profiler.endTrace(key);
            }
        }
    }
}
