/*
 * Holds a request made of four required strings, pageType, pageId, version and decorationScheme,
 * and builds it from JSON, either from a JsonNode tree or from a streaming JsonParser. Both parse
 * paths send each known field name through a table of FieldParser callbacks. The callbacks share
 * one string parser and write into a mutable Builder, and unknown names are skipped. After the
 * whole object is read, each of the four fields goes through throwIfAbsent in a fixed order before
 * build(). The private constructor then rejects any null field with NullPointerException, so every
 * built instance has all four strings set.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetLandingPageRequest {
    /**
     * None of these four can be null after construction, because each goes through checkNotNull in
     * the constructor.
     */
    public final String pageType;
    public final String pageId;
    public final String version;
    public final String decorationScheme;

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * All four start null and are set only by the field callbacks or by a caller; build()
         * reads whatever they hold at that moment.
         */
        public String pageType;
        public String pageId;
        public String version;
        public String decorationScheme;

        public GetLandingPageRequest build() {
            return new GetLandingPageRequest(this);
        }
    }

    private GetLandingPageRequest(@Nonnull Builder builder) {
        // Checked in declaration order, so when several fields are null the exception message
        // names pageType before pageId, pageId before version, and so on.
        this.pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        this.pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
        this.version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        this.decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
    }

    public boolean equals(Object obj) {
        // Starts true, which covers the same-reference case, and is cleared by a wrong type or by
        // the first of the four fields that differs; the || chain stops at that first mismatch.
        boolean isEqual = true;
        if(obj != this) {
            if(!(obj instanceof GetLandingPageRequest)) {
                isEqual = false;
            } else {
                GetLandingPageRequest other = (GetLandingPageRequest)obj;
                if(!Objects.equal(this.pageType, other.pageType) || !Objects.equal(this.pageId, other.pageId) || !Objects.equal(this.version, other.version) || !Objects.equal(this.decorationScheme, other.decorationScheme)) {
                    isEqual = false;
                }
            }
        }

        return isEqual;
    }

    public int hashCode() {
        // Hashes the same four fields that equals compares, in a fixed order, so equal requests
        // hash alike; swapping two field values, such as pageId and version, generally changes the
        // hash.
        return Objects.hashCode(this.pageType, this.pageId, this.version, this.decorationScheme);
    }

    public String toString() {
        return Objects.toStringHelper(this).add("pageType", this.pageType).add("pageId", this.pageId).add("version", this.version).add("decorationScheme", this.decorationScheme).toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetLandingPageRequest> {
        /**
         * A shared singleton, so every Parser instance uses the same string parser; only the
         * ObjectMapper differs between instances.
         */
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Four entries, one per field; each callback differs only in which builder field it
         * writes. Adding a field to the class needs an entry here, a throwIfAbsent call in both
         * parse methods, and a constructor check.
         */
        private final ImmutableMap<String, GetLandingPageRequest.Parser.FieldParser> mFieldParsers;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("pageType", new GetLandingPageRequest.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull GetLandingPageRequest.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    String fieldValue;
                    // A JSON null stores null here, so {"pageType": null} leaves pageType null and
                    // the later throwIfAbsent check sees it as if the key were missing.
                    if(fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mStringParser.parse(fieldNode);
                    }

                    builder.pageType = fieldValue;
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull GetLandingPageRequest.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    // Advances from the FIELD_NAME token to the value token, which the null test
                    // and the string parser then read; the string parser leaves the parser on that
                    // value for the outer loop to move past.
                    parser.nextToken();
                    String fieldValue;
                    if(parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mStringParser.parse(parser);
                    }

                    builder.pageType = fieldValue;
                }
            });
            fieldParserBuilder.put("pageId", new GetLandingPageRequest.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull GetLandingPageRequest.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    String fieldValue;
                    // fieldNode is present because the key came from this node's own field name
                    // list; only a JSON null skips the string parser.
                    if(fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mStringParser.parse(fieldNode);
                    }

                    builder.pageId = fieldValue;
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull GetLandingPageRequest.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    String fieldValue;
                    // The null test reads the token reached by the nextToken just above, not the
                    // field name.
                    if(parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mStringParser.parse(parser);
                    }

                    builder.pageId = fieldValue;
                }
            });
            fieldParserBuilder.put("version", new GetLandingPageRequest.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull GetLandingPageRequest.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    String fieldValue;
                    // Same null handling as the other three fields: null is stored, and a non-null
                    // value goes to the shared string parser.
                    if(fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mStringParser.parse(fieldNode);
                    }

                    builder.version = fieldValue;
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull GetLandingPageRequest.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    String fieldValue;
                    if(parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mStringParser.parse(parser);
                    }

                    builder.version = fieldValue;
                }
            });
            fieldParserBuilder.put("decorationScheme", new GetLandingPageRequest.Parser.FieldParser() {
                public final void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull GetLandingPageRequest.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");
                    JsonNode fieldNode = node.get(fieldName);
                    String fieldValue;
                    // A value the string parser rejects with JsonContractException reaches the
                    // catch in the calling parse method, and decorationScheme keeps its earlier
                    // value, which is null unless set before.
                    if(fieldNode.isNull()) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mStringParser.parse(fieldNode);
                    }

                    builder.decorationScheme = fieldValue;
                }

                public final void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull GetLandingPageRequest.Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");
                    parser.nextToken();
                    String fieldValue;
                    if(parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        fieldValue = null;
                    } else {
                        fieldValue = Parser.this.mStringParser.parse(parser);
                    }

                    builder.decorationScheme = fieldValue;
                }
            });
            // Immutable once built, so lookups from parse calls made one after another on this
            // instance never alter it.
            this.mFieldParsers = fieldParserBuilder.build();
        }

        @Nonnull
        public GetLandingPageRequest parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Called before the builder is made, so input that is not an object is handled before
            // any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetLandingPageRequest");
            Builder builder = new Builder();
            // Fields are visited in whatever order the node returns them; the callbacks don't
            // depend on order because each writes its own builder field.
            Iterator<String> fieldNames = node.getFieldNames();

            while(fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                if(fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing GetLandingPageRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Example: {"pageType":"a","pageId":"b","version":"c"} sets three builder fields and
            // leaves decorationScheme null, so the first three checks pass with values present and
            // the fourth gets null.
            JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType");
            JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme");
            return builder.build();
        }

        @Nonnull
        public GetLandingPageRequest parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetLandingPageRequest:Parse");

            GetLandingPageRequest result;
            try {
                // Expects the caller to have already advanced the parser to this object's
                // START_OBJECT; the loop then begins with the token after it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                Builder builder = new Builder();

                // Every FIELD_NAME met here is a top-level key of this object, because unknown
                // values are skipped whole and known values are consumed by their callbacks.
                for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if(token == JsonToken.FIELD_NAME) {
                        String fieldName = parser.getCurrentName();
                        FieldParser fieldParser = this.mFieldParsers.get(fieldName);
                        if(fieldParser == null) {
                            // Steps onto the unknown field's value, and skipChildren jumps past a
                            // nested object or array; a scalar value needs no skip, so the loop's
                            // nextToken then reaches the next field name or the end of the object.
                            parser.nextToken();
                            parser.skipChildren();
                        } else {
                            try {
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing GetLandingPageRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }

                // Same order of checks as the tree path, with the parser's current location also
                // passed along for each field.
                JsonParsingUtils.throwIfAbsent(builder.pageType, this, "pageType", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.pageId, this, "pageId", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", parser.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.decorationScheme, this, "decorationScheme", parser.getCurrentLocation());
                result = builder.build();
            } finally {
                // In finally, so the DEBUG trace is ended on success and on any thrown exception
                // alike.
                Profiler.endTrace(trace);
            }

            return result;
        }

        /**
         * Two methods per field, one for each parse path; the tree form takes the enclosing object
         * node and reads the value by name, and the streaming form takes the parser on the
         * FIELD_NAME token and moves it onto the value itself.
         */
        private interface FieldParser {
            void parse(String fieldName, JsonNode node, Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(String fieldName, JsonParser parser, Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
