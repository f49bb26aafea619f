/*
 * Holds a landing page response and builds it from JSON, either from a JsonNode tree or by
 * streaming through a JsonParser. Both parse paths fill a mutable Builder using a map of field
 * handlers keyed by JSON field name. A JsonContractException from a handler is logged and parsing
 * carries on. After the loop, landingPage must be present before the response is built. The built
 * response always carries a non-null Page, and its equality, hash and string form depend on that
 * page alone.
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
 * Response carrying a landing page
 */
public class GetLandingPageResponse {

    public final Page landingPage;

    private GetLandingPageResponse(final Builder builder) {
        // A null page throws NullPointerException here, so both parse methods check presence with
        // throwIfAbsent before calling build.
        landingPage = Preconditions.checkNotNull(builder.landingPage, "Unexpected null field: landingPage");
    }

    @Override
    public boolean equals(final Object obj) {
        boolean ret = false;

        if (obj == this) {
            ret = true;
        } else if (!(obj instanceof GetLandingPageResponse)) {
            ret = false;
        } else {
            final GetLandingPageResponse other = (GetLandingPageResponse) obj;
            // Two responses are equal when their pages are equal by Objects.equal, which is
            // consistent with hashCode using the same single field.
            ret = Objects.equal(landingPage, other.landingPage);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(landingPage);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("landingPage", landingPage).toString();
    }

    /**
     * Provides the ability to parse a {@link GetLandingPageResponse} out of a JsonNode/JsonParser
     */
    public static class Parser extends JacksonJsonParserBase<GetLandingPageResponse> {

        /**
         * Only "landingPage" is registered, so both parse paths ignore every other field name in
         * the object.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        private final Page.Parser mPageParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The page parser shares this parser's ObjectMapper and serves both the tree and
            // streaming variants of the landingPage handler.
            mPageParser = new Page.Parser(objectMapper);
            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            builder.put("landingPage", new FieldParser() {
                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode pageNode = node.get(fieldName);
                    // The field name comes from the node's own field names, so get returns a node.
                    // A JSON null leaves landingPage null, which the absence check after the loop
                    // then rejects.
                    builder.landingPage = pageNode.isNull() ? null : mPageParser.parse(pageNode);
                }

                @Override
                public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // The parser moves from the FIELD_NAME token onto the value. On VALUE_NULL it
                    // stays there, and the outer loop's next nextToken moves past it.
                    parser.nextToken(); // move to the field value
                    builder.landingPage =
                            parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mPageParser.parse(parser);
                }
            });
            mFieldParsers = builder.build();
        }

        @Nonnull
        @Override
        public GetLandingPageResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetLandingPageResponse");
            final Builder builder = new Builder();

            // If a handler throws JsonContractException, the builder keeps its previous value. For
            // a first bad landingPage that value is null, so the check below still fails.
            for (final Iterator<String> it = node.getFieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException jse) {
                        DLog.exception(jse,
                                fieldName + " failed to parse when parsing GetLandingPageResponse so we may drop this " +
                                        "from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // For example, both {} and {"landingPage": null} reach this point with a null page and
            // are rejected here rather than in the constructor.
            JsonParsingUtils.throwIfAbsent(builder.landingPage, this, "landingPage");
            return builder.build();
        }

        @Nonnull
        @Override
        public GetLandingPageResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it closes even when validation or
            // parsing throws.
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetLandingPageResponse:Parse");
            try {
                //assume that someone else had already called nextToken before handing off the parser, i.e. we're current on START_OBJECT.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();

                // Only FIELD_NAME tokens are acted on. Each value is consumed either by its
                // handler or by the skip below, so the next token read is the following field name
                // or the object's end.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // no parser registered for field i.e. we want to just ignore it and keep going
                            parser.nextToken(); // field value
                            parser.skipChildren(); // field children or value
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException jse) {
                                DLog.exception(jse,
                                        fieldName + " failed to parse when parsing GetLandingPageResponse " +
                                                "so we may drop this from the response (if field was required). " +
                                                "Will try to continue parsing.");
                            }
                        }
                    }
                }
                // Passing the current location lets the absence error point at where the object
                // ended in the input.
                JsonParsingUtils.throwIfAbsent(builder.landingPage, this, "landingPage", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(trace);
            }
        }

        /**
         * Interface that JSON fields are parsed with.
         */
        private static interface FieldParser {
            /**
             * Tree variant: reads the value with node.get(fieldName) from the enclosing object
             * node and writes the result into the builder.
             */
            void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node,
                    @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;

            /**
             * Streaming variant: expects the parser positioned on the field's FIELD_NAME token,
             * and must consume the whole value before returning.
             */
            void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser,
                    @Nonnull final Builder builder)
                    throws IOException, JsonParseException, JsonContractException;
        }

    }

    /**
     * A mutable, non-thread-safe, builder data type for creating an immutable {@link GetLandingPageResponse}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * Null until set, and it must be non-null by the time build is called.
         */
        public Page landingPage;

        /**
         * Builds and returns an {@link GetLandingPageResponse}.
         */
        public GetLandingPageResponse build() {
            // Each call creates a new response from the builder's current landingPage, so the same
            // builder can build again after its field changes.
            return new GetLandingPageResponse(this);
        }
    }


}
