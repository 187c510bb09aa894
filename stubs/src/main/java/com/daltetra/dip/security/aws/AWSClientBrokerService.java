// Stand-in for the platform's AWS credentials broker: not available here, no AWS client is ever given.
package com.daltetra.dip.security.aws;

import org.springframework.stereotype.Service;

@Service
public class AWSClientBrokerService {
    public static final String NOT_AVAILABLE = "AWS credentials are not available in this build";

    public Object getCredentials(String connectionName) {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }
}
