// Stand-in for a class of the missing com.amazon.avod framework, written from its callers in this library.
package com.amazon.avod.util.json;

import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Chooses the parser for a JSON object of a polymorphic type by looking at its fields.
 *
 * @param <T> the base type of what the chosen parsers read.
 */
public interface ParserMapFunction<T> {
    @Nonnull
    JacksonJsonParser<? extends T> apply(@Nonnull ObjectMapper mapper, @Nonnull JsonNode node) throws JsonContractException;

    /**
     * Builds a function from matches, each a parser class and the field values that select it.
     * The first match whose every field's text equals its value wins. Each parser is created
     * through its public (ObjectMapper) constructor on first use and reused after that.
     */
    @NotThreadSafe
    final class Builder {
        private final ImmutableList.Builder<Match> mMatches = ImmutableList.builder();

        private Builder() {
        }

        @Nonnull
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * @param fieldNamesAndValues field name, value, field name, value, ...
         */
        @Nonnull
        public Builder addMatch(@Nonnull final Class<? extends JacksonJsonParser<?>> parserClass,
                                @Nonnull final String... fieldNamesAndValues) {
            Preconditions.checkArgument(fieldNamesAndValues.length % 2 == 0, "field names and values must pair up");
            final ImmutableMap.Builder<String, String> fields = ImmutableMap.builder();
            for (int i = 0; i < fieldNamesAndValues.length; i += 2) {
                fields.put(fieldNamesAndValues[i], fieldNamesAndValues[i + 1]);
            }
            mMatches.add(new Match(Preconditions.checkNotNull(parserClass, "parserClass"), fields.build()));
            return this;
        }

        @Nonnull
        public <T> ParserMapFunction<T> build() {
            final ImmutableList<Match> matches = mMatches.build();
            return new ParserMapFunction<T>() {
                @Override
                @Nonnull
                @SuppressWarnings("unchecked")
                public JacksonJsonParser<? extends T> apply(@Nonnull final ObjectMapper mapper, @Nonnull final JsonNode node)
                        throws JsonContractException {
                    for (final Match match : matches) {
                        if (match.matches(node)) {
                            return (JacksonJsonParser<? extends T>) match.getParser(mapper);
                        }
                    }
                    throw new JsonContractException("could not find parser match for node: " + node);
                }
            };
        }

        /**
         * One parser class with the field values that select it.
         */
        @ThreadSafe
        private static final class Match {
            private final Class<? extends JacksonJsonParser<?>> mParserClass;
            private final ImmutableMap<String, String> mFields;
            private final AtomicReference<JacksonJsonParser<?>> mParser = new AtomicReference<>();

            private Match(final Class<? extends JacksonJsonParser<?>> parserClass, final ImmutableMap<String, String> fields) {
                mParserClass = parserClass;
                mFields = fields;
            }

            private boolean matches(final JsonNode node) {
                for (final Map.Entry<String, String> field : mFields.entrySet()) {
                    final JsonNode value = node.get(field.getKey());
                    if (value == null || !field.getValue().equals(value.asText())) {
                        return false;
                    }
                }
                return true;
            }

            private JacksonJsonParser<?> getParser(final ObjectMapper mapper) {
                // Created on first use, as eager creation would recurse through nested types. If two
                // threads race, the first stored parser is kept.
                if (mParser.get() == null) {
                    try {
                        mParser.compareAndSet(null, mParserClass.getConstructor(ObjectMapper.class).newInstance(mapper));
                    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("cannot create " + mParserClass.getName(), e);
                    }
                }
                return mParser.get();
            }
        }
    }
}
