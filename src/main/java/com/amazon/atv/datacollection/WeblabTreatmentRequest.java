/*
 * Holds an optional list of strings and converts it to and from JSON. Callers set the public field
 * of Builder and call build, which turns a null list into an absent Optional. Parser offers two
 * routes to the same result: one walks a JsonNode tree that has already been read, and one pulls
 * tokens from a streaming JsonParser. Both routes look up each field name in a map of FieldParser
 * objects built once in the constructor, and both write into a fresh Builder. Generator writes the
 * object back and emits the field only when it is present, so a JSON null and a missing field both
 * come out as an omitted field.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListGenerator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.org.codehaus.jackson.JsonGenerator;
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

public class WeblabTreatmentRequest {
    /**
     * Never null itself. It is absent when the builder's list was null, which covers a JSON null,
     * a missing field, or a field that failed to parse.
     */
    public final Optional<ImmutableList<String>> WeblabList;

    private WeblabTreatmentRequest(final Builder builder) {
        // fromNullable maps a null list to Optional.absent(), so readers test isPresent instead of
        // checking for null.
        this.WeblabList = Optional.fromNullable(builder.WeblabList);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
        	return true;
        } else if (!(obj instanceof WeblabTreatmentRequest)) {
            return false;
        }

        final WeblabTreatmentRequest other = (WeblabTreatmentRequest) obj;
        // Optional compares its contents, so two requests with equal lists are equal, and two
        // requests with absent lists are also equal.
        return Objects.equal(this.WeblabList, other.WeblabList);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(WeblabList);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("WeblabList", WeblabList).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
    	/**
    	 * Stays null until it is set. The parsers assign it directly, and a null here becomes an
    	 * absent Optional after build.
    	 */
    	public ImmutableList<String> WeblabList;

        public WeblabTreatmentRequest build() {
            // Each call makes a new immutable request from the current field value, so the builder
            // can be changed and built again without affecting earlier results.
            return new WeblabTreatmentRequest(this);
        }
    }

    /** JSON Parser for WeblabTreatmentRequest instances. **/
    public static class Parser extends JacksonJsonParserBase<WeblabTreatmentRequest> {
        /**
         * Created once per Parser and shared by both parse routes of the field parser below.
         */
        private final ListParser<String> mWeblabNameListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

		/**
		 * Each known field implements both routes, so tree input and stream input fill the builder
		 * the same way.
		 */
		private interface FieldParser {
            public void parse(final String fieldName, final JsonNode jsonNode, final WeblabTreatmentRequest.Builder target) throws IOException, JsonParseException, JsonContractException;
            public void parse(final String fieldName, final JsonParser jp, final WeblabTreatmentRequest.Builder target) throws IOException, JsonParseException, JsonContractException;
        }

        /**
         * Keyed by the exact JSON field name, and lookup is case-sensitive: "weblablist" finds no
         * entry and is skipped as unknown.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;

        /** Constructor which takes the ObjectMapper used by the app. **/
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();

            // add the parser for WeblabList
			fieldParserBuilder.put("WeblabList", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode jsonNode, @Nonnull final WeblabTreatmentRequest.Builder target) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jsonNode, "node");
                    Preconditions.checkNotNull(target, "builder");

                    // The name comes from the node's own field names, so the lookup finds a value.
                    // A JSON null comes back as a null node rather than as Java null, which the
                    // isNull check below handles.
                    final JsonNode fieldValue = jsonNode.get(fieldName);
                    ImmutableList<String> parsedWeblabList = null;
                    if (!(fieldValue.isNull())) {
                       parsedWeblabList = mWeblabNameListParser.parse(fieldValue);
                    }
                    // Assigned only after parsing succeeds, so if the list parser throws, the
                    // builder keeps whatever value it had before.
                    target.WeblabList = parsedWeblabList;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, @Nonnull final WeblabTreatmentRequest.Builder target) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(target, "builder");

                    // Moves from the FIELD_NAME token onto the field's value, which the check
                    // below reads as the current token.
                    jp.nextToken();

                    ImmutableList<String> parsedWeblabList = null;
                    // For a JSON null the parser stays on VALUE_NULL, and the outer loop's
                    // nextToken then steps past it.
                    if (!(jp.getCurrentToken() == JsonToken.VALUE_NULL)) {
                       parsedWeblabList = mWeblabNameListParser.parse(jp);
                    }
                    target.WeblabList = parsedWeblabList;
                }
            });

            // Built once and never changed afterwards, so one Parser can be reused for many
            // parses.
            this.mFieldParsers = fieldParserBuilder.build();
        }

        /** Parse the JSON node and return the object representation. **/
        @Override
        @Nonnull
        public WeblabTreatmentRequest parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects an array or scalar at the top level before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "WeblabTreatmentRequest");
            final Builder WeblabTreatmentRequestBuilder = new Builder();

            // Example: {"WeblabList":["a","b"],"other":5} yields a request whose list holds "a"
            // and "b"; "other" has no entry in the map and is ignored.
            final Iterator<String> iterator = jsonNode.getFieldNames();
            while (iterator.hasNext()) {
                final String nextTag = iterator.next();
                final FieldParser fieldParser = this.mFieldParsers.get(nextTag);
                // skip unknown fields
                if (fieldParser != null) {
                    // A JsonContractException in one field is logged and the loop moves on, so a
                    // bad value leaves that field absent instead of failing the whole request. An
                    // IOException is not caught and ends the parse.
                    try {
                        fieldParser.parse(nextTag, jsonNode, WeblabTreatmentRequestBuilder);
                    } catch (final JsonContractException jsonE) {
                        DLog.exception(jsonE, nextTag + " failed to parse when parsing WeblabTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return WeblabTreatmentRequestBuilder.build();
        }

        /** Parse the stream and return the object representation. **/
		@Override
        @Nonnull
        public WeblabTreatmentRequest parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends whether parsing returns or
            // throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "WeblabTreatmentRequest:Parse");
            try {
            	// the parser must be positioned at a START_OBJECT token
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                final Builder WeblabTreatmentRequestBuilder = new Builder();

                // Steps past START_OBJECT onto the first field name, or onto the end of an empty
                // object.
                JsonToken token = jp.nextToken();
                while (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String currentName = jp.getCurrentName();
                        final FieldParser fieldParser = this.mFieldParsers.get(currentName);
                        if (fieldParser == null) {
                            // skip unknown fields
                            jp.nextToken();
                            // skipChildren jumps to the matching close of an object or array value
                            // and does nothing for a scalar, so the next nextToken lands after the
                            // whole unknown value.
                            jp.skipChildren();
                        } else {
                            try {
                                // If the same field name appears twice in the stream, each
                                // occurrence is parsed in turn and the last one that succeeds
                                // wins.
                                fieldParser.parse(currentName, jp, WeblabTreatmentRequestBuilder);
                            } catch (final JsonContractException jsonE) {
                                DLog.exception(jsonE, currentName + " failed to parse when parsing WeblabTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                    // Steps past the value just handled so that the loop test sees the next field
                    // name or the end of the object.
                    token = jp.nextToken();
                }

                return WeblabTreatmentRequestBuilder.build();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }

    /** JSON Generator for WeblabTreatmentRequest instances. **/
    public static class Generator implements JacksonJsonGenerator<WeblabTreatmentRequest> {
        /**
         * Created once per Generator and reused for every write.
         */
        private final ListGenerator<String> mWeblabNameListGenerator = ListGenerator.newGenerator(SimpleGenerators.StringGenerator.INSTANCE);

        @Override
        public void generate(@Nonnull final WeblabTreatmentRequest obj, @Nonnull final JsonGenerator jg) throws IOException{
            jg.writeStartObject();
            // writeFields emits only the fields, without braces, so a caller that has already
            // opened an object can write these fields into it.
            this.writeFields(obj, jg);
            jg.writeEndObject();
        }

        public void writeFields(@Nonnull final WeblabTreatmentRequest obj, @Nonnull final JsonGenerator jg) throws IOException {
            // An absent list writes nothing rather than a JSON null, so a request built with no
            // list is written as {}.
            if (obj.WeblabList.isPresent()) {
                jg.writeFieldName("WeblabList");
                mWeblabNameListGenerator.generate(obj.WeblabList.get(), jg);
            }
        }
    }

}
