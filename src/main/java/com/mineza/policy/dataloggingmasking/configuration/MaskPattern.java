/*
 * Built-in regexes for common sensitive values, each compiled once when the constant is created;
 * CUSTOM has no regex, so its pattern is null.
 */
package com.mineza.policy.dataloggingmasking.configuration;

import java.util.regex.Pattern;

import lombok.Getter;

@Getter
public enum MaskPattern {
    EMAIL("[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}"),
    CREDIT_CARD("\\b(?:\\d[ -]?){12,18}\\d\\b"),
    PHONE_NUMBER("\\+\\d{1,3}(?:[ .-]?\\d{1,4}){2,5}|\\b\\d{3}[ .-]?\\d{3}[ .-]?\\d{4}\\b"),
    IP_ADDRESS("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"),
    CUSTOM(null);

    private final Pattern pattern;

    MaskPattern(String regex) {
        this.pattern = regex == null ? null : Pattern.compile(regex);
    }
}
