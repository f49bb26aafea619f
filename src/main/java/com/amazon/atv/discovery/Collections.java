/*
 * Turns a JSON object into an immutable Collections value holding one required list of Collection
 * items. Parser has two entry points: a tree walk over a JsonNode and a streaming walk over a
 * JsonParser. Both look each field name up in a table of FieldParser handlers that write into a
 * mutable Builder, and names with no handler are ignored. After the walk, the list's presence is
 * checked and Builder.build() produces the final object.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParseException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Equality, hash and string form all derive from collectionList alone, so two instances with equal
 * lists are interchangeable.
 */
public class Collections {

    public final ImmutableList<Collection> collectionList;

    private Collections(@Nonnull final Builder builder) {
        // A null list throws NullPointerException here, so every built Collections carries a list;
        // a JSON null for collectionList can never reach a finished object.
        this.collectionList = Preconditions.checkNotNull(builder.collectionList, "Unexpected null field: collectionList");
    }

    @Override
    public boolean equals(final Object o) {
        return o == this || (o instanceof Collections && Objects.equal(this.collectionList, ((Collections) o).collectionList));
    }

    @Override
    public int hashCode() {return Objects.hashCode(collectionList);}

    @Override
    public String toString() {return Objects.toStringHelper(this).add("collectionList", collectionList).toString();}

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Stays null until the collectionList handler assigns it; a JSON null value also leaves it
         * null.
         */
        public ImmutableList<Collection> collectionList;

        /**
         * Fails through the constructor's null check if collectionList was never set or was set to
         * null.
         */
        public Collections build() {return new Collections(this);}

    }

    public static class Parser extends JacksonJsonParserBase<Collections> {

    /**
     * Only "collectionList" is registered, and lookup is by exact, case-sensitive name; every
     * other field goes unhandled.
     */
    private final ImmutableMap<String, FieldParser> mFieldParsers;
    private final ListParser<Collection> mCollectionListParser;

    public Parser(@Nonnull ObjectMapper objectMapper) {
        super(objectMapper);

        // Each list element is parsed by a Collection.Parser built with this parser's
        // ObjectMapper.
        mCollectionListParser = ListParser.newParser(new Collection.Parser(objectMapper));

        ImmutableMap.Builder<String, FieldParser> mapBuilder = ImmutableMap.builder();
        mapBuilder.put("collectionList",
                new FieldParser() {
                    @Override
                    public final void parse(
                            @Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(node, "node");
                        Preconditions.checkNotNull(builder, "builder");
                        {
                            // Not null here, because the caller only passes names taken from this
                            // node's own field list.
                            final JsonNode fieldNode = node.get(fieldName);
                            builder.collectionList =
                                    fieldNode.isNull()
                                    ? null
                                    : mCollectionListParser.parse(fieldNode);
                        }
                    }

                    @Override
                    public final void parse(
                            @Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder)
                            throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(parser, "parser");
                        Preconditions.checkNotNull(builder, "builder");
                        // The parser arrives on the FIELD_NAME token; this step moves it onto the
                        // value, so the null check and the list parser both see the value's first
                        // token.
                        parser.nextToken();
                        builder.collectionList =
                                parser.getCurrentToken() == JsonToken.VALUE_NULL
                                ? null
                                : mCollectionListParser.parse(parser);
                    }

                }
        );
        mFieldParsers = mapBuilder.build();
    }

    @Override
    @Nonnull
    public Collections parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(node, "Collections");

        Builder builder = new Builder();

        final Iterator<String> fieldItr = node.getFieldNames();
        while (fieldItr.hasNext()) {
            final String fieldName = fieldItr.next();
            // Names without a handler give null and are passed over with no effect.
            final FieldParser fieldParser = mFieldParsers.get(fieldName);
            if (fieldParser != null) {
                try {
                    fieldParser.parse(fieldName, node, builder);
                } catch (final JsonContractException e) {
                    DLog.exception(e,
                        fieldName +
                        " failed to parse when parsing Collections so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }

        // Presence is checked only after all fields are read, since collectionList may appear
        // anywhere in the object or may have failed in the catch above.
        JsonParsingUtils.throwIfAbsent(builder.collectionList, this, "collectionList");

        return builder.build();
    }

    @Override
    @Nonnull
    public Collections parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
        // The trace is closed in the finally block, so it ends even when parsing throws.
        final TraceKey t = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "Collections:Parse");
        try {

            // Precondition: the caller has already moved the parser onto this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            Builder builder = new Builder();

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only FIELD_NAME tokens start a dispatch; any other token inside the object is
                // stepped over.
                if (token != JsonToken.FIELD_NAME) continue;

                final String fieldName = parser.getCurrentName();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);

                // If we don't have a field parser for this field, skip over the field
                if (fieldParser == null) {
                    // Moves onto the unknown field's value. skipChildren then jumps past a whole
                    // nested object or array and leaves a scalar in place, so the loop's nextToken
                    // reaches the following field.
                    parser.nextToken();
                    parser.skipChildren();
                } else {
                    try {
                        fieldParser.parse(fieldName, parser, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e,
                            fieldName +
                            " failed to parse when parsing Collections so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The same presence check as the tree form, with the parser's current location passed
            // along with the field name.
            JsonParsingUtils.throwIfAbsent(builder.collectionList, this, "collectionList", parser.getCurrentLocation());

            return builder.build();

        } finally { Profiler.endTrace(t); }
    }

    /**
     * Each handler pairs a tree form with a streaming form, so both entry points share one field
     * table and the same null handling.
     */
    private interface FieldParser {
        void parse(final String fieldName, final JsonNode node, final Builder builder)
                   throws IOException, JsonParseException, JsonContractException;
        void parse(final String fieldName, final JsonParser parser, final Builder builder)
                   throws IOException, JsonParseException, JsonContractException;
    }

}

}
