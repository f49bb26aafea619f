/*
 * Selects the parser for a title JSON node from its "version" field: a missing field, a JSON null
 * or the text "1" all map to one TitleV1 parser, and any other value fails with
 * JsonContractException. That parser is created on first use and cached in an atomic reference
 * that every caller of the static constant shares.
 */
package com.amazon.atv.title;

import com.amazon.atv.title.v1.TitleV1;
import com.amazon.avod.util.FactoryUtils;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.ParserMapFunction;
import com.amazon.org.codehaus.jackson.JsonNode;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Pre-initialized constant functions for performing conditional title object resolution.
 */
public class ParserConstants {
    /**
     * Performs object resolution of detected polymorphic (sub-)entity types.
     */
    public static final ParserMapFunction<Title> TITLE_TYPE_PARSER_MAP_FUNCTION = new ParserMapFunction<Title>() {
        // Holds the single TitleV1 parser, which is built from the mapper of the first call, so
        // mappers passed in later calls are ignored.
        private final AtomicReference<JacksonJsonParser<? extends Title>> mTitleV1Parser = FactoryUtils.newAtomicReference();

        @Override
        @Nonnull
        public JacksonJsonParser<? extends Title> apply(@Nonnull final ObjectMapper mapper, @Nonnull final JsonNode jsonNode) throws JsonContractException {
            if (mTitleV1Parser.get() == null) {
                // compareAndSet keeps the first stored parser if two threads race here; the losing
                // instance is dropped, and both threads return the stored one.
                mTitleV1Parser.compareAndSet(null, new TitleV1.Parser(mapper));
            }

            // a missing version field defaults to version 1
            if (! jsonNode.has("version")) {
                return mTitleV1Parser.get();
            }

            final JsonNode version = jsonNode.get("version");
            // Objects and arrays are rejected here, while scalars such as numbers pass on and are
            // compared by their text.
            if (! version.isValueNode()) {
                throw new JsonContractException("field name version doesn't match to value (is referring to nested object/array)");
            }
            if (version.isNull()) {
                return mTitleV1Parser.get();
            }
            final String versionValue = version.asText();
            // Because asText turns a numeric 1 into "1", both {"version":1} and {"version":"1"}
            // match, but the string "1.0" does not.
            if (versionValue.equals("1")) {
                return mTitleV1Parser.get();
            }

            throw new JsonContractException("could not find parser match for Title; unexpected version: " + versionValue);
        }
    };
}
