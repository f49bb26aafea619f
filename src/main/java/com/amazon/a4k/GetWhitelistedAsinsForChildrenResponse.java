/*
 * Models a JSON response that carries one optional nested map (string key to a map of ProductType
 * to ProductTypeWhitelistedData) and parses it from either a Jackson tree node or a streaming
 * JsonParser. The Parser registers one FieldParser per known JSON field name; both parse entry
 * points walk the object's fields, hand each known one to its FieldParser, which writes into a
 * fresh Builder, and then build the immutable response. A missing field, a JSON null or a field
 * whose parse throws JsonContractException leaves the builder value null, which becomes
 * Optional.absent().
 */
package com.amazon.a4k;

import com.amazon.a4kcontentmanagement.ProductType;
import com.amazon.a4kcontentmanagement.ProductTypeWhitelistedData;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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

public class GetWhitelistedAsinsForChildrenResponse {
    /**
     * Absent when the JSON field is missing, is an explicit null, or threw JsonContractException
     * before the builder was assigned; otherwise holds the parsed two-level map.
     */
    public final Optional<ImmutableMap<String, ImmutableMap<ProductType, ProductTypeWhitelistedData>>>
            childToProductTypeToWhitelistedDataMap;

    /**
     * Optional.fromNullable turns a builder value that was never set or was set to null into
     * Optional.absent().
     */
    private GetWhitelistedAsinsForChildrenResponse(final Builder builder) {
        this.childToProductTypeToWhitelistedDataMap =
                Optional.fromNullable(builder.childToProductTypeToWhitelistedDataMap);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GetWhitelistedAsinsForChildrenResponse)) {
            return false;
        }
        final GetWhitelistedAsinsForChildrenResponse that = (GetWhitelistedAsinsForChildrenResponse) obj;
        // Compares the Optional wrappers, so two responses that both lack the map are equal, and
        // present maps compare by content under the Map contract.
        return Objects.equal(childToProductTypeToWhitelistedDataMap, that.childToProductTypeToWhitelistedDataMap);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(childToProductTypeToWhitelistedDataMap);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("childToProductTypeToWhitelistedDataMap", childToProductTypeToWhitelistedDataMap)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableMap<String, ImmutableMap<ProductType, ProductTypeWhitelistedData>>
                childToProductTypeToWhitelistedDataMap;

        public GetWhitelistedAsinsForChildrenResponse build() {
            return new GetWhitelistedAsinsForChildrenResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetWhitelistedAsinsForChildrenResponse> {
        /**
         * Two overloads match the two input forms: the tree form looks the field up by name in the
         * enclosing object node, while the stream form expects the parser on the FIELD_NAME token
         * and advances to the value itself.
         */
        private interface FieldParser {
            void parse(@Nonnull final String fieldName,
                       @Nonnull final JsonNode node,
                       @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull final String fieldName,
                       @Nonnull final JsonParser jp,
                       @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
        }

        private final ImmutableMap<String, FieldParser> mFieldParsers;
        /**
         * Composite parser: outer keys are read as plain strings, inner keys through an EnumParser
         * over ProductType, and inner values by ProductTypeWhitelistedData.Parser, which shares
         * this parser's ObjectMapper.
         */
        private final MapParser<String, ImmutableMap<ProductType, ProductTypeWhitelistedData>>
                mStringToProductTypeToWhitelistedDataMapParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mStringToProductTypeToWhitelistedDataMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                MapParser.newParser(
                    EnumParser.newParser(ProductType.class),
                    new ProductTypeWhitelistedData.Parser(objectMapper)));

            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();

            builder.put("childToProductTypeToWhitelistedDataMap", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonNode node,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    // Only called with names taken from node.getFieldNames(), so fieldNode is
                    // never null here.
                    final JsonNode fieldNode = node.get(fieldName);
                    final ImmutableMap<String, ImmutableMap<ProductType, ProductTypeWhitelistedData>>
                            childToProductTypeToWhitelistedDataMap;
                    // An explicit JSON null is stored as null instead of being passed to the map
                    // parser, so it ends up as an absent Optional.
                    if (fieldNode.isNull()) {
                        childToProductTypeToWhitelistedDataMap = null;
                    } else {
                        childToProductTypeToWhitelistedDataMap =
                                mStringToProductTypeToWhitelistedDataMapParser.parse(fieldNode);
                    }
                    builder.childToProductTypeToWhitelistedDataMap =
                            childToProductTypeToWhitelistedDataMap;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser jp,
                                        @Nonnull final Builder builder)
                        throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Moves from the FIELD_NAME token onto its value; for a null value the parser
                    // stays on VALUE_NULL, so the caller's next nextToken() reaches the following
                    // field or the end of the object.
                    jp.nextToken();
                    final ImmutableMap<String, ImmutableMap<ProductType, ProductTypeWhitelistedData>>
                            childToProductTypeToWhitelistedDataMap;
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        childToProductTypeToWhitelistedDataMap = null;
                    } else {
                        childToProductTypeToWhitelistedDataMap =
                                mStringToProductTypeToWhitelistedDataMapParser.parse(jp);
                    }
                    builder.childToProductTypeToWhitelistedDataMap =
                            childToProductTypeToWhitelistedDataMap;
                }
            });

            mFieldParsers = builder.build();
        }

        @Override
        @Nonnull
        public GetWhitelistedAsinsForChildrenResponse parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetWhitelistedAsinsForChildrenResponse");
            final Builder builder = new Builder();

            // Fields are visited in the node's order; names with no registered FieldParser are
            // ignored, and since the tree is already fully built nothing needs to be skipped.
            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();

                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    // Only JsonContractException is caught, so one malformed field is logged and
                    // dropped while the rest are still parsed; an IOException aborts the whole
                    // parse.
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing "
                                + "GetWhitelistedAsinsForChildrenResponse so we may drop this"
                                + " from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public GetWhitelistedAsinsForChildrenResponse parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The trace begins before validation and is ended in the finally block, so it is
            // closed even when parsing throws.
            final TraceKey MODEL_PROFILER_TRACE =
                    Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetWhitelistedAsinsForChildrenResponse:Parse");
            try {
                // The caller must position the parser on the object's START_OBJECT token before
                // calling this method.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                final Builder builder = new Builder();
                JsonToken jsonToken = jp.nextToken();
                while (JsonValidator.isInsideObject(jsonToken)) {
                    // Only FIELD_NAME tokens are dispatched; each value is consumed by its
                    // FieldParser or by the skip below, so the loop should land on the next name
                    // each time.
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Unknown field: skip its value entirely
                            jp.nextToken();
                            // For an object or array value skipChildren() jumps to its matching
                            // end token; for a scalar it does nothing and leaves the parser on
                            // that scalar, which the nextToken() below steps past.
                            jp.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, jp, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing "
                                        + "GetWhitelistedAsinsForChildrenResponse so we may drop this"
                                        + " from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    jsonToken = jp.nextToken();
                }

                // If a field name appears twice in the stream, the later value overwrites the
                // earlier one in the builder.
                return builder.build();
            } finally {
                Profiler.endTrace(MODEL_PROFILER_TRACE);
            }
        }
    }
}
