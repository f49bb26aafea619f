/*
 * Round-trips a request and a treatment through their generators and parsers, checking the exact
 * JSON text and that parsing it back gives an equal object. It then parses a response that embeds
 * the generated treatment.
 */
package com.amazon.atv.datacollection;

import static com.amazon.atv.ParseBoth.MAPPER;
import static com.amazon.atv.ParseBoth.parse;
import static org.junit.Assert.assertEquals;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.org.codehaus.jackson.JsonGenerator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import java.io.StringWriter;

public class TreatmentTest {
    @Test
    public void generatedRequestAndTreatmentParseBackEqual() throws Exception {
        final WeblabTreatmentRequest.Builder requestBuilder = new WeblabTreatmentRequest.Builder();
        // Builder fields are public and are set directly before build().
        requestBuilder.WeblabList = ImmutableList.of("W1", "W2");
        final WeblabTreatmentRequest request = requestBuilder.build();
        final String requestJson = generate(new WeblabTreatmentRequest.Generator(), request);
        // The generator writes compact JSON with no spaces and keeps field order, so the expected
        // string must match character for character.
        assertEquals("{\"WeblabList\":[\"W1\",\"W2\"]}", requestJson);
        assertEquals(request, parse(new WeblabTreatmentRequest.Parser(MAPPER), requestJson));

        final Treatment.Builder treatmentBuilder = new Treatment.Builder();
        treatmentBuilder.weblabName = "W1";
        treatmentBuilder.treatmentName = "T1";
        final Treatment treatment = treatmentBuilder.build();
        final String treatmentJson = generate(new Treatment.Generator(), treatment);
        assertEquals("{\"weblabName\":\"W1\",\"treatmentName\":\"T1\"}", treatmentJson);
        assertEquals(treatment, parse(new Treatment.Parser(MAPPER), treatmentJson));

        // The generated treatment text is reused inside the response, so generator and parser must
        // agree for TreatmentList to equal the built treatment.
        final WeblabTreatmentResponse response = parse(new WeblabTreatmentResponse.Parser(MAPPER), """
                {"log": [{"k1": "v1"}, {"k2": "v2", "k3": "v3"}], "TreatmentList": [%s]}""".formatted(treatmentJson));
        assertEquals(ImmutableList.of(ImmutableMap.of("k1", "v1"), ImmutableMap.of("k2", "v2", "k3", "v3")), response.log.get());
        assertEquals(ImmutableList.of(treatment), response.TreatmentList.get());
    }

    private static <T> String generate(final JacksonJsonGenerator<T> generator, final T value) throws Exception {
        final StringWriter json = new StringWriter();
        // Closing the generator in try-with-resources flushes its output into the writer before
        // toString reads it.
        try (JsonGenerator jsonGenerator = MAPPER.getJsonFactory().createJsonGenerator(json)) {
            generator.generate(value, jsonGenerator);
        }
        return json.toString();
    }
}
