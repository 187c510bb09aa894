// Stand-in for the platform's cloud provider of a cloud-stacks deployment.
package com.daltetra.dip.server.services;

public enum CloudStacksCloud {
    NONE,
    AWS,
    AZURE,
    GCP
}
