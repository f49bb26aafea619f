/*
 * Parses two allow-list responses through both parser paths. It checks that nested maps, enum keys
 * and string lists come back intact, including an empty list and a reasons map that covers only
 * some of the results.
 */
package com.amazon.a4k;

import static com.amazon.atv.ParseBoth.MAPPER;
import static com.amazon.atv.ParseBoth.parse;
import static org.junit.Assert.assertEquals;

import com.amazon.a4kcontentmanagement.ProductType;
import com.amazon.a4kcontentmanagement.ProductTypeWhitelistedData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class AllowListTest {
    @Test
    public void allowedContentForChildren() throws Exception {
        // The outer map is keyed by child id and the inner one by ProductType, so the strings
        // "VIDEO" and "APP" must resolve to those enum constants.
        final ImmutableMap<ProductType, ProductTypeWhitelistedData> child = parse(
                new GetWhitelistedAsinsForChildrenResponse.Parser(MAPPER), """
                {"childToProductTypeToWhitelistedDataMap": {"child1": {
                   "VIDEO": {"includedAsins": ["a1", "a2"], "removedAsins": ["a3"], "eTag": "e1"},
                   "APP": {"includedAsins": []}}}}""").childToProductTypeToWhitelistedDataMap.get().get("child1");
        final ProductTypeWhitelistedData video = child.get(ProductType.VIDEO);
        assertEquals(ImmutableList.of("a1", "a2"), video.includedAsins.get());
        assertEquals(ImmutableList.of("a3"), video.removedAsins.get());
        assertEquals("e1", video.eTag.get());
        // An empty JSON array gives a present, empty list rather than an absent field.
        assertEquals(ImmutableList.of(), child.get(ProductType.APP).includedAsins.get());
    }

    @Test
    public void updateStatus() throws Exception {
        final UpdateWhitelistStatusResponse response = parse(new UpdateWhitelistStatusResponse.Parser(MAPPER), """
                {"results": {"a1": true, "a2": false}, "reasons": {"a2": "not allowed"}}""");
        assertEquals(ImmutableMap.of("a1", true, "a2", false), response.results.get());
        assertEquals(ImmutableMap.of("a2", "not allowed"), response.reasons.get());
    }
}
