// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonToken;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Parsers of JSON scalars. A value of another JSON type is a JsonContractException; in the
 * streaming form, an object or array in its place is skipped first.
 */
public final class SimpleParsers {
    private SimpleParsers() {
    }

    /**
     * Reads a JSON string.
     */
    @ThreadSafe
    public static final class StringParser implements JacksonJsonParser<String> {
        public static final StringParser INSTANCE = new StringParser();

        private StringParser() {
        }

        @Override
        @Nonnull
        public String parse(@Nonnull final JsonNode node) throws JsonContractException {
            check(node.isTextual(), node, "string");
            return node.getTextValue();
        }

        @Override
        @Nonnull
        public String parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            check(parser.getCurrentToken() == JsonToken.VALUE_STRING, parser, "string");
            return parser.getText();
        }
    }

    /**
     * Reads a JSON number that fits an int.
     */
    @ThreadSafe
    public static final class IntegerParser implements JacksonJsonParser<Integer> {
        public static final IntegerParser INSTANCE = new IntegerParser();

        private IntegerParser() {
        }

        @Override
        @Nonnull
        public Integer parse(@Nonnull final JsonNode node) throws JsonContractException {
            return parsePrimitiveInt(node);
        }

        @Override
        @Nonnull
        public Integer parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            return parsePrimitiveInt(parser);
        }
    }

    /**
     * Reads a JSON boolean.
     */
    @ThreadSafe
    public static final class BooleanParser implements JacksonJsonParser<Boolean> {
        public static final BooleanParser INSTANCE = new BooleanParser();

        private BooleanParser() {
        }

        @Override
        @Nonnull
        public Boolean parse(@Nonnull final JsonNode node) throws JsonContractException {
            return parsePrimitiveBoolean(node);
        }

        @Override
        @Nonnull
        public Boolean parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            return parsePrimitiveBoolean(parser);
        }
    }

    public static int parsePrimitiveInt(@Nonnull final JsonNode node) throws JsonContractException {
        check(node.isInt(), node, "int");
        return node.getIntValue();
    }

    public static int parsePrimitiveInt(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        check(parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT
                && parser.getNumberType() == JsonParser.NumberType.INT, parser, "int");
        return parser.getIntValue();
    }

    public static long parsePrimitiveLong(@Nonnull final JsonNode node) throws JsonContractException {
        check(node.isInt() || node.isLong(), node, "long");
        return node.getLongValue();
    }

    public static long parsePrimitiveLong(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        check(parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT
                && parser.getNumberType() != JsonParser.NumberType.BIG_INTEGER, parser, "long");
        return parser.getLongValue();
    }

    public static double parsePrimitiveDouble(@Nonnull final JsonNode node) throws JsonContractException {
        check(node.isNumber(), node, "double");
        return node.getDoubleValue();
    }

    public static double parsePrimitiveDouble(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        check(parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT
                || parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT, parser, "double");
        return parser.getDoubleValue();
    }

    public static boolean parsePrimitiveBoolean(@Nonnull final JsonNode node) throws JsonContractException {
        check(node.isBoolean(), node, "boolean");
        return node.getBooleanValue();
    }

    public static boolean parsePrimitiveBoolean(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        check(parser.getCurrentToken() == JsonToken.VALUE_TRUE
                || parser.getCurrentToken() == JsonToken.VALUE_FALSE, parser, "boolean");
        return parser.getBooleanValue();
    }

    private static void check(final boolean matches, final JsonNode node, final String expected) throws JsonContractException {
        if (!matches) {
            throw new JsonContractException("expected a JSON " + expected + " but got: " + node);
        }
    }

    private static void check(final boolean matches, final JsonParser parser, final String expected)
            throws IOException, JsonContractException {
        if (!matches) {
            final JsonToken token = parser.getCurrentToken();
            parser.skipChildren();
            throw new JsonContractException("expected a JSON " + expected + " but got " + token + " at " + parser.getCurrentLocation());
        }
    }
}
