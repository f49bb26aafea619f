/*
 * Holds two optional lists and parses them from JSON: "log" is a list of string-to-string maps,
 * and "TreatmentList" is a list of Treatment objects. Builder collects the raw lists, and build
 * wraps each null as an absent Optional. The Parser constructor creates the two list parsers and a
 * map from field name to FieldParser. Parsing then reads either a JsonNode tree or a token stream,
 * sends each known field to its FieldParser and skips every other field. Each field is parsed on
 * its own, so a contract failure in one field still lets the other field be read into the same
 * Builder.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class WeblabTreatmentResponse {
    /**
     * One map per array element, with string keys and values. It is absent when the input held
     * null, omitted the field, or the field failed to parse.
     */
    public final Optional<ImmutableList<ImmutableMap<String, String>>> log;
    /**
     * Absent under the same conditions as log. The two fields are independent, so either one can
     * be present without the other.
     */
    public final Optional<ImmutableList<Treatment>> TreatmentList;

    private WeblabTreatmentResponse(final Builder builder) {
        this.log = Optional.fromNullable(builder.log);
        // Each field is wrapped separately; a null log and a filled treatment list give one absent
        // Optional and one present Optional.
        this.TreatmentList = Optional.fromNullable(builder.TreatmentList);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
        	return true;
        } else if (!(obj instanceof WeblabTreatmentResponse)) {
            return false;
        }

        final WeblabTreatmentResponse other = (WeblabTreatmentResponse) obj;
        // Both fields must match, and Optional compares contents, so two responses with the same
        // lists, or with the same lists absent, are equal.
        return Objects.equal(this.log, other.log) 
        		&& Objects.equal(this.TreatmentList, other.TreatmentList);
    }

    @Override
    public int hashCode() {
        // Hashes both fields, which keeps hashCode consistent with equals.
        return Objects.hashCode(log, TreatmentList);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("log", log)
            .add("TreatmentList", TreatmentList).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
    	/**
    	 * Public and null by default; the parsers assign it directly, and null becomes an absent
    	 * Optional.
    	 */
    	public ImmutableList<ImmutableMap<String, String>> log;
    	/**
    	 * Same rules as log: set only after its list parses successfully.
    	 */
    	public ImmutableList<Treatment> TreatmentList;

        public WeblabTreatmentResponse build() {
            // Each call creates a separate immutable response from the builder's current values.
            return new WeblabTreatmentResponse(this);
        }
    }

    /** JSON Parser for WeblabTreatmentResponse instances. **/
    public static class Parser extends JacksonJsonParserBase<WeblabTreatmentResponse> {
        /**
         * Reads a JSON array of objects with string values; for example, [{"k":"v"}] gives a
         * one-element list holding the map k=v.
         */
        private final ListParser<ImmutableMap<String, String>> mLogContentsParser;
        private final ListParser<Treatment> mTreatmentListParser;

		private interface FieldParser {
            public void parse(final String fieldName, final JsonNode jsonNode, final WeblabTreatmentResponse.Builder target) throws IOException, JsonParseException, JsonContractException;
            public void parse(final String fieldName, final JsonParser jp, final WeblabTreatmentResponse.Builder target) throws IOException, JsonParseException, JsonContractException;
        }

        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /** Constructor which takes the ObjectMapper used by the app. **/
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The Treatment parser gets the same ObjectMapper as this parser, so nested treatments
            // are read with the same mapper settings as the outer object.
            this.mTreatmentListParser = ListParser.newParser(new Treatment.Parser(objectMapper));
            this.mLogContentsParser = ListParser.newParser(MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE));

            // Registers one entry per known field; any field name not put here is skipped by both
            // parse routes.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

            // add the parser for log
			fieldParserBuilder.put("log", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode jsonNode, @Nonnull final WeblabTreatmentResponse.Builder target) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jsonNode, "node");
                    Preconditions.checkNotNull(target, "builder");

                    // The name comes from iterating this node's field names, so the value exists;
                    // a JSON null shows up as a null node and is caught by isNull.
                    final JsonNode fieldValue = jsonNode.get(fieldName);
                    ImmutableList<ImmutableMap<String,String>> parsedLog = null;
                    if (!(fieldValue.isNull())) {
                       parsedLog = mLogContentsParser.parse(fieldValue);
                    }
                    // Reached only if the list parser did not throw, so a failed parse leaves the
                    // builder's log as it was.
                    target.log = parsedLog;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, @Nonnull final WeblabTreatmentResponse.Builder target) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(target, "builder");

                    // Advances from the field name onto its value so that the null check reads the
                    // value's token.
                    jp.nextToken();

                    ImmutableList<ImmutableMap<String,String>> parsedLog = null;
                    // A VALUE_NULL token leaves log null, and the outer loop's nextToken moves
                    // past it.
                    if (!(jp.getCurrentToken() == JsonToken.VALUE_NULL)) {
                       parsedLog = mLogContentsParser.parse(jp);
                    }
                    target.log = parsedLog;
                }
            });

            // add the parser for TreatmentList
			fieldParserBuilder.put("TreatmentList", new FieldParser() {
                // Follows the same pattern as the log entry: a JSON null or a parse failure leaves
                // TreatmentList absent in the built response.
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode jsonNode, @Nonnull final WeblabTreatmentResponse.Builder target) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jsonNode, "node");
                    Preconditions.checkNotNull(target, "builder");

                    final JsonNode fieldValue = jsonNode.get(fieldName);
                    ImmutableList<Treatment> parsedTreatmentList = null;
                    if (!(fieldValue.isNull())) {
                       // Each array element is handed to the Treatment parser through the list
                       // parser created in the constructor.
                       parsedTreatmentList = mTreatmentListParser.parse(fieldValue);
                    }
                    target.TreatmentList = parsedTreatmentList;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, @Nonnull final WeblabTreatmentResponse.Builder target) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(target, "builder");

                    // Moves onto the value token; without this step the check below would still
                    // see FIELD_NAME and would try to parse the field name as a list.
                    jp.nextToken();

                    ImmutableList<Treatment> parsedTreatmentList = null;
                    if (!(jp.getCurrentToken() == JsonToken.VALUE_NULL)) {
                       parsedTreatmentList = mTreatmentListParser.parse(jp);
                    }
                    // Assigned last, so an exception thrown by the list parser leaves the builder
                    // unchanged.
                    target.TreatmentList = parsedTreatmentList;
                }
            });

            // Fixed after construction, so the same Parser instance can be reused for many
            // responses.
            this.mFieldParsers = fieldParserBuilder.build();
        }

        /** Parse the JSON node and return the object representation. **/
        @Override
        @Nonnull
        public WeblabTreatmentResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Fails before any field is read when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(jsonNode, "WeblabTreatmentResponse");
            final Builder WeblabTreatmentResponseBuilder = new Builder();

            // Example: {"log":[{"a":"b"}],"TreatmentList":null,"x":1} gives log holding one map
            // a=b, an absent TreatmentList, and "x" ignored.
            final Iterator<String> iterator = jsonNode.getFieldNames();
            while (iterator.hasNext()) {
                final String nextTag = iterator.next();
                final FieldParser fieldParser = this.mFieldParsers.get(nextTag);
                // skip unknown fields
                if (fieldParser != null) {
                    // A contract failure in one field is logged and skipped, so the other field
                    // can still be filled; an IOException propagates to the caller.
                    try {
                        fieldParser.parse(nextTag, jsonNode, WeblabTreatmentResponseBuilder);
                    } catch (final JsonContractException jsonE) {
                        DLog.exception(jsonE, nextTag + " failed to parse when parsing WeblabTreatmentResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return WeblabTreatmentResponseBuilder.build();
        }

        /** Parse the stream and return the object representation. **/
		@Override
        @Nonnull
        public WeblabTreatmentResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it closes even when the stream is
            // malformed and the parse throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "WeblabTreatmentResponse:Parse");
            try {
            	// the parser must be positioned at a START_OBJECT token
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                final Builder WeblabTreatmentResponseBuilder = new Builder();

                // Moves past START_OBJECT onto the first field name, or onto the close of an empty
                // object.
                JsonToken token = jp.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String currentName = jp.getCurrentName();
                        final FieldParser fieldParser = this.mFieldParsers.get(currentName);
                        if (fieldParser == null) {
                            // skip unknown fields
                            jp.nextToken();
                            // Skips a whole nested object or array in one step; for a scalar value
                            // it does nothing, and the nextToken at the bottom of the loop moves
                            // past it.
                            jp.skipChildren();
                        } else {
                            try {
                                // A field repeated in the stream is parsed each time it appears,
                                // and the last successful value stays in the builder.
                                fieldParser.parse(currentName, jp, WeblabTreatmentResponseBuilder);
                            } catch (final JsonContractException jsonE) {
                                DLog.exception(jsonE, currentName + " failed to parse when parsing WeblabTreatmentResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Advances past the value just handled so that the loop sees the next field
                    // name or the end of the object.
                    token = jp.nextToken();
                }

                // Fields that never appeared remain null in the builder and become absent
                // Optionals here.
                return WeblabTreatmentResponseBuilder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }
}
