/*
 * Holds the policy settings: which content phase it acts in, request content by default, and
 * separate mask rule lists for logged headers and bodies.
 */
package com.mineza.policy.dataloggingmasking.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DataLoggingMaskingPolicyConfiguration implements PolicyConfiguration {

    private PolicyScope scope = PolicyScope.REQUEST_CONTENT;

    List<MaskRule> headerRules = new ArrayList<>();

    List<MaskRule> bodyRules = new ArrayList<>();
}
