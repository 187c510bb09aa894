// Stand-in for the platform's kind of deployment of this instance.
package com.daltetra.dip.server.services;

public enum DeploymentMode {
    ON_PREMISE,
    CLOUD_STACKS,
    SAAS
}
