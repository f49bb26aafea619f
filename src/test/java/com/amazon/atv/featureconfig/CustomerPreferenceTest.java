/*
 * Checks that the customer-preference request and response parsers, given MAPPER through
 * ParseBoth.parse, put each JSON key into the field of the same name. The get test reads a request
 * with a list of preference keys and a response that nests one preference. The set test reads a
 * request that carries a map of preference values and a response holding a single boolean. Fields
 * read through get() are wrapped, and the rest are plain values.
 */
package com.amazon.atv.featureconfig;

import static com.amazon.atv.ParseBoth.MAPPER;
import static com.amazon.atv.ParseBoth.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class CustomerPreferenceTest {
    @Test
    public void getCustomerPreference() throws Exception {
        // The JSON holds every key the assertions read. Of the ids, only deviceTypeId and deviceId
        // are wrapped and unwrapped with get().
        final GetCustomerPreferenceRequest request = parse(new GetCustomerPreferenceRequest.Parser(MAPPER), """
                {"featureName": "autoplay", "marketPlaceId": "m1", "deviceTypeId": "dt", "requestId": "r1", "clientId": "c1",
                 "preferenceKeyList": ["enabled", "count"], "deviceId": "d1", "sessionId": "s1", "customerId": "cu1"}""");
        // ImmutableList.of rejects null elements. A field that came back null therefore fails here
        // with a NullPointerException, not with an assertion mismatch. Putting all eight values in
        // one list checks them in a single assertion.
        assertEquals(ImmutableList.of("autoplay", "m1", "dt", "r1", "c1", "d1", "s1", "cu1"), ImmutableList.of(request.featureName,
                request.marketPlaceId, request.deviceTypeId.get(), request.requestId, request.clientId,
                request.deviceId.get(), request.sessionId, request.customerId));
        assertEquals(ImmutableList.of("enabled", "count"), request.preferenceKeyList);

        // The response nests the preference under customerPreference, which is wrapped, as are its
        // featureName and featurePreferences.
        final CustomerPreference preference = parse(new GetCustomerPreferenceResponse.Parser(MAPPER), """
                {"customerPreference": {"featureName": "autoplay", "featurePreferences": {"enabled": "true"}}}""")
                .customerPreference.get();
        assertEquals("autoplay", preference.featureName.get());
        // Map equality compares entries only, so the map class the parser builds does not matter.
        // Preference values stay JSON strings, so "true" is not turned into a boolean.
        assertEquals(ImmutableMap.of("enabled", "true"), preference.featurePreferences.get());
    }

    @Test
    public void setCustomerPreference() throws Exception {
        final SetCustomerPreferenceRequest request = parse(new SetCustomerPreferenceRequest.Parser(MAPPER), """
                {"customerId": "cu1", "deviceTypeId": "dt", "deviceId": "d1", "featureName": "autoplay", "sessionId": "s1",
                 "marketPlaceId": "m1", "clientId": "c1", "requestId": "r1", "featurePreferences": {"enabled": "false"}}""");
        assertEquals(ImmutableList.of("cu1", "dt", "d1", "autoplay", "s1", "m1", "c1", "r1"), ImmutableList.of(request.customerId,
                request.deviceTypeId.get(), request.deviceId.get(), request.featureName, request.sessionId,
                request.marketPlaceId, request.clientId, request.requestId));
        // The map is compared as read, so "false" must arrive as the string "false".
        assertEquals(ImmutableMap.of("enabled", "false"), request.featurePreferences);

        // The response's only field, value, is read as a boolean, so true in the JSON must pass
        // assertTrue.
        assertTrue(parse(new SetCustomerPreferenceResponse.Parser(MAPPER), "{\"value\": true}").value);
    }
}
