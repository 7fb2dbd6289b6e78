/*
 * Checks that each built-in pattern matches its sample values in full with matches(). Credit card
 * and phone patterns must find nothing in text whose only digits are a year and a four-digit order
 * number.
 */
package com.mineza.policy.dataloggingmasking.configuration;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class MaskPatternTest {

    @Test
    void built_in_types_match_their_values_whole() {
        Map.of(MaskPattern.EMAIL, List.of("jane.doe@example.com"),
                MaskPattern.CREDIT_CARD, List.of("4111 1111 1111 1111", "4111-1111-1111-1111", "4111111111111111"),
                MaskPattern.PHONE_NUMBER, List.of("+33 6 12 34 56 78", "555-123-4567"),
                MaskPattern.IP_ADDRESS, List.of("192.168.10.42"))
                .forEach((type, values) -> values.forEach(value ->
                        assertThat(new MaskRule(null, type).getPattern().matcher(value).matches()).as(value).isTrue()));

        for (MaskPattern type : List.of(MaskPattern.CREDIT_CARD, MaskPattern.PHONE_NUMBER)) {
            // find() scans the whole string, so this fails if either pattern matches any short
            // digit run.
            assertThat(type.getPattern().matcher("in 2024, order 1234").find()).as(type.name()).isFalse();
        }
    }
}
