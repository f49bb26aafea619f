/*
 * Defines an Action variant that carries an api identifier plus optional string parameters and
 * substitution parameters, and reads it from JSON either as a tree (JsonNode) or as a token stream
 * (JsonParser). Both parse paths share one table that maps JSON field names to per-field parsers,
 * and every per-field parser writes into a single mutable Builder. A JsonContractException from
 * one field is logged and parsing moves on to the next field. Once the object has been read, type,
 * version and api must all be present. Only then does build() turn the Builder into the immutable
 * ChangeAction, where null collections become Optional.absent().
 */
package com.amazon.atv.discovery;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParser;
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

/**
 * The ChangeAction gives a user action type and parameters used in performing the user action, e.g. variables to be
 * interpolated into strings in the messaging.
 */
public class ChangeAction extends Action {
    
    /**
     * The substitution parameters used for string interpolution of strings passed to the client
     */
    @Nonnull
    public final Optional<ImmutableList<SubstitutionParameter>> substitutionParameters;
    /**
     * Parameters used for performing this action
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> parameters;
    /**
     * The identifier for the api to use for the action
     */
    @Nonnull
    public final String api;
    
    /**
     * super(builder) runs first, so the inherited fields are filled from the same Builder. Null
     * list and map fields become Optional.absent(), while a null api throws NullPointerException.
     * Both parsers check api with throwIfAbsent before calling build, so this check is reached
     * only when a Builder is used directly.
     */
    private ChangeAction(@Nonnull final Builder builder) {
        super(builder);
        substitutionParameters = Optional.fromNullable(builder.substitutionParameters);
        parameters = Optional.fromNullable(builder.parameters);
        api = Preconditions.checkNotNull(builder.api, "Unexpected null field: api");
    }
    
    /**
     * Equality requires the inherited state to match through super.equals, plus the three fields
     * declared here. The fields are compared as Optionals, so two absent parameter maps count as
     * equal.
     */
    @Override
    public boolean equals(final Object object) {
        return (object == this) || ((object instanceof ChangeAction) && super.equals(object) 
            && Objects.equal(substitutionParameters, 
            ((ChangeAction) object).substitutionParameters) 
            && Objects.equal(parameters, 
            ((ChangeAction) object).parameters) 
            && Objects.equal(api, 
            ((ChangeAction) object).api));
    }
    
    /**
     * Folds super.hashCode() in with the same three fields that equals compares, so objects that
     * are equal under equals get the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), substitutionParameters, parameters, api);
    }
    
    /**
     * Prints only the three fields declared in this class; the inherited fields from Action do not
     * appear in the output.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("substitutionParameters", substitutionParameters)
            .add("parameters", parameters)
            .add("api", api)
            .toString();
    }
    
    /**
     * Builder that builds {@link ChangeAction} objects
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Action.Builder {
        /**
         * A null here means the field was absent or JSON null; the constructor wraps it as
         * Optional.absent().
         */
        public ImmutableList<SubstitutionParameter> substitutionParameters;
        public ImmutableMap<String, String> parameters;
        /**
         * Must be non-null by the time build() is called, or the ChangeAction constructor throws
         * NullPointerException.
         */
        public String api;
        
        @Override
        public ChangeAction build() {
            // Reads the Builder's current field values at call time, so calling it again after
            // changing a field yields a different ChangeAction.
            return new ChangeAction(this);
        }
    }
    
    /**
     * Parses {@link JsonNode} into a {@link ChangeAction} object
     */
    public static class Parser extends JacksonJsonParserBase<ChangeAction> {
        /**
         * Every table entry implements both overloads, which lets the tree parser and the
         * streaming parser share one lookup table. The JsonNode overload reads the value through
         * node.get(fieldName). The JsonParser overload expects jp to be on the FIELD_NAME token
         * and advances it onto the value itself.
         */
        private interface FieldParser {
            void parse(String fieldName, JsonNode node, Builder builder) 
                throws IOException, JsonParseException, JsonContractException;
            
            void parse(String fieldName, JsonParser json, Builder builder) 
                throws IOException, JsonParseException, JsonContractException;
        }
        
        /**
         * The parser fields below are created once in the constructor and are only read during
         * parsing; each parse call gets its own new Builder.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<ActionType> mActionTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
        private final MapParser<String, String> mStringMapParser;
        /**
         * Keyed by the exact JSON field name; names not in this map are ignored by the tree parser
         * and skipped by the streaming parser.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;
        
        /**
         * Main Constructor
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) { 
            // The same ObjectMapper is handed to the base class and to the nested Analytics and
            // SubstitutionParameter parsers.
            super(objectMapper);

            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mActionTypeParser = EnumParser.newParser(ActionType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(objectMapper));
            // The shared StringParser instance is cast to JacksonJsonParser<String> and used for
            // both keys and values, so parameters accepts only an object whose values are strings.
            mStringMapParser = MapParser.newParser(
                (JacksonJsonParser<String>) SimpleParsers.StringParser.INSTANCE,
                (JacksonJsonParser<String>) SimpleParsers.StringParser.INSTANCE);
        
            // Guava's ImmutableMap.Builder throws at build() on a duplicate key, so every field
            // name registered below must be distinct.
            final ImmutableMap.Builder<String, FieldParser> fieldParserBuilder = ImmutableMap.builder();
            fieldParserBuilder.put("analytics", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // node.get cannot return null here, because fieldName was taken from this
                    // node's own field names. A JSON null is checked with isNull() and stored as a
                    // null analytics value.
                    final JsonNode jsonValue = node.get(fieldName);
                    builder.analytics = jsonValue.isNull() ? null : mAnalyticsParser.parse(jsonValue);
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // Moves from the FIELD_NAME token onto the value token. For a JSON null the
                    // parser is left on VALUE_NULL, and the outer loop's nextToken then moves past
                    // it.
                    jp.nextToken();
                    final Analytics value = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null
                        : mAnalyticsParser.parse(jp);
                    builder.analytics = value;
                }
            });
            fieldParserBuilder.put("type", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode jsonValue = node.get(fieldName);
                    // A JSON null leaves type null, which the final throwIfAbsent check for type
                    // then rejects.
                    builder.type = jsonValue.isNull() ? null : mActionTypeParser.parse(jsonValue);
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    jp.nextToken();
                    final ActionType value = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null
                        : mActionTypeParser.parse(jp);
                    builder.type = value;
                }
            });
            fieldParserBuilder.put("version", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode jsonValue = node.get(fieldName);
                    // version is a primitive int and has no null state, so an explicit JSON null
                    // is a contract error rather than absent. The caller logs it and version stays
                    // unset.
                    if (jsonValue.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    // Reached only for a non-null value; any conversion failure is thrown out of
                    // parsePrimitiveInt to the caller.
                    builder.version = SimpleParsers.parsePrimitiveInt(jsonValue);
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // The null check runs after the value token has been consumed, so a thrown
                    // JsonContractException still leaves the stream on the value's last token. The
                    // outer loop's next nextToken call lands correctly on the following field.
                    jp.nextToken();
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(jp);
                }
            });
            fieldParserBuilder.put("parameters", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode jsonValue = node.get(fieldName);
                    // The whole object is handed to the map parser; a JSON null stores null, which
                    // later becomes an absent parameters Optional.
                    final ImmutableMap<String, String> value = jsonValue.isNull() ? null
                        : mStringMapParser.parse(jsonValue);
                    builder.parameters = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    jp.nextToken();
                    // mStringMapParser starts reading at the current token, which nextToken has
                    // just moved onto the value.
                    final ImmutableMap<String, String> value = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null
                        : mStringMapParser.parse(jp);
                    builder.parameters = value;
                }
            });
            fieldParserBuilder.put("substitutionParameters", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode jsonValue = node.get(fieldName);
                    // A JSON null yields an absent list, while an empty JSON array goes to the
                    // list parser and yields whatever that parser returns for no elements.
                    final ImmutableList<SubstitutionParameter> value = jsonValue.isNull() ? null
                        : mSubstitutionParameterListParser.parse(jsonValue);
                    builder.substitutionParameters = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    jp.nextToken();
                    final ImmutableList<SubstitutionParameter> value = jp.getCurrentToken() == JsonToken.VALUE_NULL ?
                        null : mSubstitutionParameterListParser.parse(jp);
                    builder.substitutionParameters = value;
                }
            });
            fieldParserBuilder.put("api", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode jsonValue = node.get(fieldName);
                    // Storing null here is not an error at this point, but the later throwIfAbsent
                    // check for api fails. For example, {"type":…,"version":1,"api":null} parses
                    // all three fields and then throws.
                    builder.api = jsonValue.isNull() ? null : mStringParser.parse(jsonValue);
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    jp.nextToken();
                    final String value = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null
                        : mStringParser.parse(jp);
                    builder.api = value;
                }
            });
            fieldParserBuilder.put("text", new FieldParser() {
                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    final JsonNode jsonValue = node.get(fieldName);
                    // Sets the inherited text field; no presence check follows, so a missing or
                    // null text is accepted.
                    builder.text = jsonValue.isNull() ? null : mStringParser.parse(jsonValue);
                }

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonParser jp, 
                    @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(jp, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    jp.nextToken();
                    final String value = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null
                        : mStringParser.parse(jp);
                    builder.text = value;
                }
            });
        
            // Seven entries are registered: analytics, type, version, parameters,
            // substitutionParameters, api and text.
            mFieldParsers = fieldParserBuilder.build();
        }

        /**
         * Parses JsonNode into a ChangeAction. This method is not as performant as parsing with a JsonParser. Only
         * use this method if you already have an json object. In all other cases use
         * {@link Parser#parse(JsonParser)}
         *
         * @throws com.amazon.avod.util.json.JsonContractException if unable to parse.
         */
        @Nonnull
        @Override
        public ChangeAction parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            // Rejects a node that is not a JSON object before any field is read, so arrays and
            // scalars never reach the loop below.
            JsonParsingUtils.throwIfNotObject(node, "ChangeAction");
            final Builder builder = new Builder();
            // Fields are handled in the node's own order. Each parser writes a different Builder
            // field, so field order does not change the result.
            for (final Iterator<String> it = node.getFieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null) {
                    // Only JsonContractException is caught and logged; IOException and other
                    // exceptions escape and abort the whole parse. A field that fails keeps its
                    // earlier Builder value, which is null for a new Builder, so a failed required
                    // field surfaces in the checks that follow.
                    try {
                        fieldParser.parse(fieldName, node, builder);
                    } catch (final JsonContractException jce) {
                        DLog.exception(jce, fieldName + " failed to parse when parsing ChangeAction so we may drop"
                            + " this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The required fields are checked in the order type, version, api, and only the first
            // one found missing is reported.
            JsonParsingUtils.throwIfAbsent(builder.type, this, "type");
            JsonParsingUtils.throwIfAbsent(builder.version, this, "version");
            JsonParsingUtils.throwIfAbsent(builder.api, this, "api");
            return builder.build();
        }

        /**
         * Parses json stream into a ChangeAction object.
         *
         * @param jp the json parser. This parser should be positioned at the start of the object into which we are
         *          interested in parsing
         * @throws IOException
         * @throws JsonParseException
         * @throws com.amazon.avod.util.json.JsonContractException
         */
        @Nonnull
        @Override
        public ChangeAction parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {

            // The trace is closed in the finally block, so it ends whether parsing returns or
            // throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "ChangeAction:Parse");
            try {
                // Uses the current token without advancing, so the caller must already have moved
                // jp onto START_OBJECT; checkEqual fails otherwise.
                final JsonToken startToken = jp.getCurrentToken();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, startToken, jp);
                final Builder builder = new Builder();
                // Each field parser leaves jp on the last token of its value. The loop's nextToken
                // then lands on the next FIELD_NAME or on the object's end, where isInsideObject
                // stops the loop. Tokens that are not FIELD_NAME are passed over.
                for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null) {
                            // Steps onto the unknown field's value. skipChildren then jumps to the
                            // matching end token for an object or array and does nothing for a
                            // scalar, so the loop resumes at the next field.
                            jp.nextToken();
                            //skip child object / array / terminal - we need it as this could be an array or
                            // object of unknown structure
                            jp.skipChildren();
                        } else {
                            // A contract failure is logged and the loop continues. The field keeps
                            // its earlier Builder value, so a failed type, version or api still
                            // fails the checks after the loop.
                            try {
                                fieldParser.parse(fieldName, jp, builder);
                            } catch (final JsonContractException jce) {
                                DLog.exception(jce, fieldName + " failed to parse when parsing ChangeAction so we may"
                                    + " drop this from the response (if field was required). Will try to continue"
                                    + " parsing.");
                                //we don't skip child here as token is already on terminal field
                            }
                        }
                    }
                }
                // Passes the stream's current location, which is at the object's end after the
                // loop, so a missing-field error carries a position in the input.
                JsonParsingUtils.throwIfAbsent(builder.type, this, "type", jp.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.version, this, "version", jp.getCurrentLocation());
                JsonParsingUtils.throwIfAbsent(builder.api, this, "api", jp.getCurrentLocation());
                // Reached only when type, version and api were all set; the ChangeAction
                // constructor still runs its own null check on api.
                return builder.build();
            } finally {
                // Runs on both normal return and exception, pairing with the beginTrace call at
                // the start of the method.
                Profiler.endTrace(traceKey);
            }
        }
    }
}
