/*
 * Keys a subscription by artifact id and user login. build stores both unchecked, and equality
 * stays by identity.
 */
package com.daltetra.gh.core.models.subscriptions;

public class SubscriptionId {
    public String artifactId;
    public String userLogin;

    public static SubscriptionId build(String artifactId, String userLogin) {
        SubscriptionId o = new SubscriptionId();
        o.artifactId = artifactId;
        o.userLogin = userLogin;
        return o;
    }
}
