/*
 * Holds one shared ParserMapFunction per title fragment type, each built once when the class
 * loads. Each is built with a single addMatch rule that pairs a versioned parser class with the
 * field name "version" and the value "1".
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.v1.fragment.accessibility.v1.AccessibilityFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atv.title.v1.fragment.images.v1.ImagesFragmentV1;
import com.amazon.atv.title.v1.fragment.imdb.v1.ImdbFragmentV1;
import com.amazon.atv.title.v1.fragment.reviews.v1.ReviewsFragmentV1;
import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Pre-initialized constant functions that choose the parser of each title fragment by its
 * version. Every fragment has version "1" only.
 */
public class ParserConstants {
    /**
     * The generic argument of each constant names the fragment type its lookup yields. Supporting
     * another version means chaining a further addMatch before build(), because no rule here
     * covers any value but "1".
     */
    public static final ParserMapFunction<AccessibilityFragment> ACCESSIBILITYFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.newBuilder().addMatch(AccessibilityFragmentV1.Parser.class, "version", "1").build();
    public static final ParserMapFunction<CatalogFragment> CATALOGFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.newBuilder().addMatch(CatalogFragmentV1.Parser.class, "version", "1").build();
    public static final ParserMapFunction<ImagesFragment> IMAGESFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.newBuilder().addMatch(ImagesFragmentV1.Parser.class, "version", "1").build();
    public static final ParserMapFunction<ImdbFragment> IMDBFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.newBuilder().addMatch(ImdbFragmentV1.Parser.class, "version", "1").build();
    public static final ParserMapFunction<ReviewsFragment> REVIEWSFRAGMENT_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.newBuilder().addMatch(ReviewsFragmentV1.Parser.class, "version", "1").build();
}
