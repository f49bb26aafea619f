// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Reads a JSON string as the enum constant whose {@link NamedEnum#getValue()} equals it exactly.
 * An unknown string is a JsonContractException.
 *
 * @param <E> the enum type.
 */
@ThreadSafe
public final class EnumParser<E extends Enum<E> & NamedEnum> implements JacksonJsonParser<E> {
    private final Class<E> mEnumClass;

    private EnumParser(final Class<E> enumClass) {
        mEnumClass = enumClass;
    }

    @Nonnull
    public static <E extends Enum<E> & NamedEnum> EnumParser<E> newParser(@Nonnull final Class<E> enumClass) {
        return new EnumParser<>(Preconditions.checkNotNull(enumClass, "enumClass"));
    }

    @Override
    @Nonnull
    public E parse(@Nonnull final JsonNode node) throws JsonContractException {
        return forValue(SimpleParsers.StringParser.INSTANCE.parse(node));
    }

    @Override
    @Nonnull
    public E parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        return forValue(SimpleParsers.StringParser.INSTANCE.parse(parser));
    }

    private E forValue(final String value) throws JsonContractException {
        for (final E constant : mEnumClass.getEnumConstants()) {
            if (constant.getValue().equals(value)) {
                return constant;
            }
        }
        throw new JsonContractException("unknown " + mEnumClass.getSimpleName() + " value: " + value);
    }
}
