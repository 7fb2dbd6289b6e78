/*
 * Exposes the policy under this package; all behaviour is inherited from the V3 policy class,
 * which receives the configuration unchanged.
 */
package com.mineza.policy.dataloggingmasking;

import com.mineza.policy.dataloggingmasking.configuration.DataLoggingMaskingPolicyConfiguration;
import com.mineza.policy.v3.dataloggingmasking.DataLoggingMaskingPolicyV3;

public class DataLoggingMaskingPolicy extends DataLoggingMaskingPolicyV3 {

    public DataLoggingMaskingPolicy(DataLoggingMaskingPolicyConfiguration configuration) {
        super(configuration);
    }
}
