/*
 * Models an action consequence that holds a single required event type, and reads it from JSON
 * either as a JsonNode tree or through a streaming JsonParser. Both parse methods send each JSON
 * field name through a table of per-field parsers built once in the Parser constructor. Each entry
 * fills a fresh Builder, and build() then makes the immutable value. Unknown fields are ignored,
 * and a field that breaks its contract is logged and skipped. A missing, null or failed
 * updateOnEvent never yields an object.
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

public class ActionConsequence {
    
    public final EventType updateOnEvent;
    
    private ActionConsequence(@Nonnull final Builder builder) {
        // Rejects a null event type with NullPointerException. This is the last guard when
        // updateOnEvent was absent, was JSON null or failed to parse.
        this.updateOnEvent = Preconditions.checkNotNull(builder.updateOnEvent, "Unexpected null field: updateOnEvent");
    }

    @Override
    public boolean equals(final Object obj) {
        boolean eq = false;
        if (obj == this) {
            eq = true;
        } else if (!(obj instanceof ActionConsequence)) {
            eq = false;
        } else {
            final ActionConsequence o = (ActionConsequence) obj;
            eq = Objects.equal(updateOnEvent, o.updateOnEvent);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(updateOnEvent);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
          .add("updateOnEvent", updateOnEvent)
          .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        /**
         * Stays null until the updateOnEvent field parser sets it; build() fails while it is still
         * null.
         */
        public EventType updateOnEvent;

        public Builder() {
        }

        @Nonnull
        public ActionConsequence build() {
            return new ActionConsequence(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<ActionConsequence> {

        /**
         * Each field entry serves both input styles. The tree form reads the value from the
         * enclosing object node. The streaming form is called with the parser still on the field
         * name.
         */
        private interface FieldParser {
            void parse(@Nonnull String fieldName, @Nonnull JsonNode node, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;

            void parse(@Nonnull String fieldName, @Nonnull JsonParser parser, @Nonnull Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
        /**
         * Maps JSON field names to their parsers. It is filled once in the constructor and only
         * read afterwards, and its keys decide which fields are recognised.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        
        /**
         * Converts the updateOnEvent value into an EventType constant in both parse paths.
         */
        private final EnumParser<EventType> mEventTypeParser = EnumParser.newParser(EventType.class);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            final ImmutableMap.Builder<String, FieldParser> builder = ImmutableMap.builder();
            
            builder.put("updateOnEvent", new FieldParser() {
                    @Override
                    public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(node, "node");
                        Preconditions.checkNotNull(builder, "builder");
                        final EventType updateOnEvent;
                        // fieldName comes from the node's own field list, so the child exists
                        // here. A JSON null maps to null, which later fails the required-field
                        // check.
                        final JsonNode updateOnEventNode = node.get(fieldName);
                        if (updateOnEventNode.isNull()) {
                            updateOnEvent = null;
                        } else {
                            updateOnEvent = mEventTypeParser.parse(updateOnEventNode);
                        }
                        builder.updateOnEvent = updateOnEvent;
                    }

                    @Override
                    public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                        Preconditions.checkNotNull(fieldName, "fieldName");
                        Preconditions.checkNotNull(parser, "parser");
                        Preconditions.checkNotNull(builder, "builder");
                        final EventType updateOnEvent;
                        // Moves from the FIELD_NAME token onto the value, which is what the null
                        // test and the enum parser read.
                        parser.nextToken();
                        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            updateOnEvent = null;
                        } else {
                            updateOnEvent = mEventTypeParser.parse(parser);
                        }
                        builder.updateOnEvent = updateOnEvent;
                    }
                });
            
            mFieldParsers = builder.build();
        }

        @Nonnull
        @Override
        public ActionConsequence parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Non-object input is handed to throwIfNotObject before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ActionConsequence");
            final Builder builder = new Builder();
            final Iterator<String> fieldsItr = node.getFieldNames();
            while (fieldsItr.hasNext()) {
                final String fieldName = fieldsItr.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                // Fields with no entry in the table are ignored, so extra keys in the payload
                // don't change the result.
                if (fieldParser != null) {
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException e) {
                        DLog.exception(e, fieldName + " failed to parse when parsing ActionConsequence so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                    }
                }
            }
            // Runs after every field has been visited, so presence is judged on the final builder
            // state. For example, {"updateOnEvent": null} reaches this point with null.
            JsonParsingUtils.throwIfAbsent(builder.updateOnEvent, this, "updateOnEvent");
            return builder.build();
        }

        @Nonnull
        @Override
        public ActionConsequence parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when validation or a field
            // parser throws.
            TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "ActionConsequence:Parse");
            try {
                // The caller must leave the parser on the object's START_OBJECT token before
                // calling.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                // Only FIELD_NAME tokens are acted on. Each handler moves the parser past the
                // field name onto the value before the next pass.
                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Unknown field: skip its value
                            parser.nextToken();
                            // skipChildren jumps to the matching end token when the value is an
                            // object or array and does nothing for a scalar. Either way, the
                            // loop's next token follows the skipped value.
                            parser.skipChildren();
                        } else {
                            try {
                                // A repeated field name overwrites the value set by its earlier
                                // occurrence.
                                fieldParser.parse(fieldName, parser, builder);
                            } catch (final JsonContractException e) {
                                DLog.exception(e, fieldName + " failed to parse when parsing ActionConsequence so we may drop this from the response (if field was required). " +
                                                "Will try to continue parsing.");
                            }
                        }
                    }
                }
                // Same presence check as the tree path, with the parser's current location passed
                // along with the field name.
                JsonParsingUtils.throwIfAbsent(builder.updateOnEvent, this, "updateOnEvent", parser.getCurrentLocation());
                return builder.build();
            } finally {
                Profiler.endTrace(key);
            }
        }
    }
}
