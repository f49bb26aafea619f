/*
 * Parses a JSON response that may hold one customer preference into an immutable value object,
 * either from an already built tree (JsonNode) or by streaming tokens from a JsonParser. Both
 * paths create a Builder, look up each JSON field name in a map of field parsers, let the matching
 * parser set the builder's field, and finish with build(), which wraps that field in an Optional.
 * Unknown fields are ignored. A JsonContractException raised while reading a field is logged, and
 * parsing goes on without that field. Equality, hashing and toString all depend on the single
 * Optional field.
 */
package com.amazon.atv.featureconfig;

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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/*
Value Object
 */
public class GetCustomerPreferenceResponse
{

    /**
     * Absent when the JSON lacked the field, held an explicit null, or held a value that failed
     * its contract check during parsing.
     */
    public final Optional<CustomerPreference> customerPreference;

    private GetCustomerPreferenceResponse(@Nonnull final Builder builder)
    {
        // fromNullable turns a null builder field into Optional.absent(), so this field itself is
        // never null.
        this.customerPreference = Optional.fromNullable(builder.customerPreference);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (!(obj instanceof GetCustomerPreferenceResponse))
        {
            return false;
        }

        final GetCustomerPreferenceResponse other = (GetCustomerPreferenceResponse)obj;
        // Optional equality compares the wrapped values, so two responses are equal when both are
        // absent or both hold equal preferences.
        return Objects.equal(customerPreference, other.customerPreference);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(customerPreference);
    }

    @Override
    public String toString()
    {
        return Objects.toStringHelper(this)
                      .add("customerPreference", customerPreference)
                      .toString();
    }


    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
    {
        /**
         * Public so the field parsers can write it directly; if no parser sets it, build() yields
         * an absent preference.
         */
        public CustomerPreference customerPreference;

        public GetCustomerPreferenceResponse build()
        {
            return new GetCustomerPreferenceResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetCustomerPreferenceResponse>
    {
        /**
         * Created once in the constructor and reused for the nested value of every response this
         * instance parses.
         */
        private final CustomerPreference.Parser mCustomerPreferenceParser;

        /**
         * Keys are JSON field names. Only "customerPreference" is registered, so both parse paths
         * skip every other name.
         */
        private final ImmutableMap<String, FieldParser> mFieldParsers;


        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mCustomerPreferenceParser = new CustomerPreference.Parser(objectMapper);

            final ImmutableMap.Builder<String, FieldParser> localFieldParsers = ImmutableMap.builder();
            localFieldParsers.put("customerPreference", new FieldParser()
            {

                @Override
                public final void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(node, "node");
                    Preconditions.checkNotNull(builder, "builder");

                    // The tree path only calls this with a name returned by getFieldNames on the
                    // same node, so the lookup finds a node.
                    final JsonNode fieldNode = node.get(fieldName);
                    final CustomerPreference value;
                    // An explicit JSON null becomes a null builder field, which build() turns into
                    // an absent Optional.
                    if (fieldNode.isNull())
                    {
                        value = null;
                    }
                    else
                    {
                        value = mCustomerPreferenceParser.parse(fieldNode);
                    }
                    builder.customerPreference = value;
                }

                @Override
                public final void parse(@Nonnull final String fieldName,
                                        @Nonnull final JsonParser parser,
                                        @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException
                {
                    Preconditions.checkNotNull(fieldName, "fieldName");
                    Preconditions.checkNotNull(parser, "parser");
                    Preconditions.checkNotNull(builder, "builder");

                    // The parser arrives on the FIELD_NAME token; advancing moves it onto the
                    // value, which is either VALUE_NULL or the start of the nested preference
                    // handed to mCustomerPreferenceParser.
                    parser.nextToken();
                    final CustomerPreference value;
                    final JsonToken t = parser.getCurrentToken();

                    if (t == JsonToken.VALUE_NULL)
                    {
                        value = null;
                    }
                    else
                    {
                        value = mCustomerPreferenceParser.parse(parser);
                    }
                    builder.customerPreference = value;
                }
            });

            mFieldParsers = localFieldParsers.build();
        }

        @Nonnull
        @Override
        public GetCustomerPreferenceResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // Rejects a non-object node before any field is read, so an array or scalar never
            // yields an empty response.
            JsonParsingUtils.throwIfNotObject(node, "GetCustomerPreferenceResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.getFieldNames();
            while (fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                final FieldParser fieldParser = mFieldParsers.get(fieldName);
                if (fieldParser != null)
                {
                    try
                    {
                        // Only JsonContractException is caught below; an IOException from the
                        // field parser ends the whole parse.
                        fieldParser.parse(fieldName, node, builder);
                    }
                    catch (final JsonContractException e)
                    {
                        // The builder field stays null after this failure, so the built response
                        // reports the preference as absent.
                        DLog.exception(e,
                                fieldName + " failed to parse when parsing GetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public GetCustomerPreferenceResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "GetCustomerPreferenceResponse:Parse");
            try
            {
                // The caller must position the parser on START_OBJECT. The loop then reads tokens
                // until isInsideObject reports that this object has ended.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final Builder builder = new Builder();
                for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken())
                {
                    if (t == JsonToken.FIELD_NAME)
                    {
                        final String fieldName = parser.getCurrentName();
                        final FieldParser fieldParser = mFieldParsers.get(fieldName);
                        if (fieldParser == null)
                        {
                            // Unknown field name, skip
                            parser.nextToken();
                            // After nextToken moves onto the unknown field's value, skipChildren
                            // jumps past a nested object or array, so its inner field names are
                            // not taken for top-level ones. A scalar value is left in place and
                            // passed over by the loop's next nextToken.
                            parser.skipChildren();
                        }
                        else
                        {
                            try
                            {
                                // The field parser consumes the whole value, so the loop's next
                                // nextToken lands on the following field name or on END_OBJECT.
                                fieldParser.parse(fieldName, parser, builder);
                            }
                            catch (final JsonContractException e)
                            {
                                DLog.exception(e,
                                        fieldName + " failed to parse when parsing GetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                        }
                    }
                }
                return builder.build();
            }
            finally
            {
                Profiler.endTrace(traceKey);
            }
        }

        /**
         * Each registered field supplies one overload per input form, so the tree path and the
         * streaming path share a single registry.
         */
        private interface FieldParser
        {
            public void parse(@Nonnull final String fieldName, @Nonnull final JsonNode node, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;

            public void parse(@Nonnull final String fieldName, @Nonnull final JsonParser parser, @Nonnull final Builder builder) throws IOException, JsonParseException, JsonContractException;
        }
    }
}
