/*
 * Unit tests for the masking logic without a gateway: JSON path rewriting, regex masking of plain
 * text, falling back to text when JSON does not parse, and header masking that leaves the input
 * headers unchanged.
 */
package com.mineza.policy.dataloggingmasking;

import com.mineza.policy.dataloggingmasking.configuration.MaskPattern;
import com.mineza.policy.dataloggingmasking.configuration.MaskRule;

import io.gravitee.gateway.api.http.HttpHeaders;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class DataLoggingMaskingTest {

    private final DataLoggingMasking masking = new DataLoggingMasking();

    @Test
    void masks_json_values_found_by_path() {
        assertThat(masking.transform(List.of(new MaskRule("$.password")), "{\"user\":\"jane\",\"password\":\"hunter2\"}", "application/json"))
                .isEqualTo("{\"user\":\"jane\",\"password\":\"*******\"}");
        // The recursive path finds both card fields; the numeric 1234 comes back as the string
        // "XXXX".
        assertThat(masking.transform(List.of(new MaskRule("$..card", null, "XXXX")), "{\"card\":\"4111\",\"orders\":[{\"card\":1234}]}", "application/json"))
                .isEqualTo("{\"card\":\"XXXX\",\"orders\":[{\"card\":\"XXXX\"}]}");
    }

    @Test
    void masks_pattern_matches_in_the_text() {
        assertThat(masking.transform(List.of(new MaskRule(null, "\"password\":\"")), "{\"password\":\"hunter2\",\"a\":1}", null))
                .isEqualTo("{\"password\":\"*******\",\"a\":1}");
        assertThat(masking.transform(List.of(new MaskRule(null, MaskPattern.EMAIL)), "write to jane@example.com", "text/plain"))
                .isEqualTo("write to ****************");
        // An XML content type skips the path, so the pattern masks the 16 digits with 16
        // asterisks.
        assertThat(masking.transform(List.of(new MaskRule("$.card", "<card>")), "<order><card>4111111111111111</card></order>", "application/xml"))
                .isEqualTo("<order><card>****************</card></order>");
        // A rule built with no arguments changes nothing in the body.
        assertThat(masking.transform(List.of(new MaskRule()), "secret", "text/plain")).isEqualTo("secret");
        // Only the "token=" branch of the alternation is present, so "abc" becomes three
        // asterisks.
        assertThat(masking.transform(List.of(new MaskRule(null, "token=|secret=")), "token=abc", null)).isEqualTo("token=***");
    }

    @Test
    void masks_a_body_that_does_not_parse_as_its_content_type_as_text() {
        // The JSON lacks its closing brace, so parsing throws and the pattern is used instead.
        assertThat(masking.transform(List.of(new MaskRule("$.password", "\"password\":\"")), "{\"password\":\"hunter2\"", "application/json"))
                .isEqualTo("{\"password\":\"*******\"");
    }

    @Test
    void masks_header_values_in_a_copy() {
        HttpHeaders headers = HttpHeaders.create().set("X-Api-Key", "abc").set("Authorization", "Bearer abc123").set("Accept", "*/*");

        HttpHeaders masked = masking.transformHeaders(List.of(new MaskRule("x-api-key"), new MaskRule("Authorization", "Bearer ")), headers);

        // The rule path "x-api-key" matches the header "X-Api-Key" because names are compared
        // ignoring case.
        assertThat(masked.toSingleValueMap()).containsEntry("X-Api-Key", "***").containsEntry("Authorization", "Bearer ******").containsEntry("Accept", "*/*");
        assertThat(headers.toSingleValueMap()).containsEntry("X-Api-Key", "abc").containsEntry("Authorization", "Bearer abc123");
        assertThat(masking.transformHeaders(List.of(new MaskRule()), headers).get("Accept")).isEqualTo("***");
    }
}
