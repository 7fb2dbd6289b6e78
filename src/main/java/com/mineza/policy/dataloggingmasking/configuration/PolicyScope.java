/*
 * Selects whether the masking policy acts on request content or on response content.
 */
package com.mineza.policy.dataloggingmasking.configuration;

public enum PolicyScope {
    REQUEST_CONTENT,
    RESPONSE_CONTENT
}
