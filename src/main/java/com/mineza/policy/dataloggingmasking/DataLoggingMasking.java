/*
 * Masks sensitive text in message bodies and header values by applying a list of rules in order.
 * For a JSON content type and a non-blank path, transform rewrites each value that JsonPath finds
 * and skips the rule's regex. Otherwise, or when parsing or the path fails, the regex runs over
 * the raw text. transformHeaders applies rules to a new HttpHeaders built from the input, touching
 * only headers whose name equals the rule path ignoring case, or every header when the path is
 * blank. mask rewrites the last capturing group of each regex match, and replace supplies the
 * rule's replacer or one asterisk per character.
 */
package com.mineza.policy.dataloggingmasking;

import com.mineza.policy.dataloggingmasking.configuration.MaskRule;

import com.jayway.jsonpath.JsonPath;
import io.gravitee.gateway.api.http.HttpHeaders;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataLoggingMasking {

    public String transform(List<MaskRule> rules, String body, String contentType) {
        for (MaskRule rule : rules) {
            if (!isBlank(rule.getPath()) && contentType != null && contentType.contains("json")) {
                try {
                    // Each matched value goes through String.valueOf before masking, so a JSON
                    // number comes back as a quoted string; continue keeps the same rule from also
                    // running its regex over the rewritten body.
                    body = JsonPath.parse(body).map(rule.getPath(), (value, configuration) -> mask(rule, String.valueOf(value))).jsonString();
                    continue;
                } catch (RuntimeException e) {
                    // not JSON, or the path is not in it: the pattern runs over the raw text
                }
            }
            if (rule.getPattern() != null) {
                body = mask(rule, body);
            }
        }
        return body;
    }

    public HttpHeaders transformHeaders(List<MaskRule> rules, HttpHeaders headers) {
        HttpHeaders masked = HttpHeaders.create(headers);
        for (MaskRule rule : rules) {
            for (String name : masked.names()) {
                if (isBlank(rule.getPath()) || name.equalsIgnoreCase(rule.getPath())) {
                    // Every value of a repeated header is masked, and set replaces the whole list
                    // under that name.
                    masked.set(name, masked.getAll(name).stream().<CharSequence>map(value -> mask(rule, value)).toList());
                }
            }
        }
        return masked;
    }

    private String mask(MaskRule rule, String value) {
        Pattern pattern = rule.getPattern();
        if (pattern == null) {
            return replace(rule, value);
        }
        Matcher matcher = pattern.matcher(value);
        StringBuilder masked = new StringBuilder();
        int end = 0;
        // Text between matches is copied unchanged. For "token=abc" where the last group spans 6
        // to 9, "token=" is kept, "abc" becomes "***", and end moves to 9. With no groups,
        // groupCount is 0 and the whole match is replaced.
        while (matcher.find()) {
            int group = matcher.groupCount();
            masked.append(value, end, matcher.start(group)).append(replace(rule, matcher.group(group)));
            end = matcher.end(group);
        }
        return masked.append(value.substring(end)).toString();
    }

    private String replace(MaskRule rule, String text) {
        String replacer = rule.getReplacer();
        // An empty replacer counts as absent, so the default keeps the original length: "hunter2"
        // becomes seven asterisks.
        return replacer != null && !replacer.isEmpty() ? replacer : "*".repeat(text.length());
    }

    private boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
