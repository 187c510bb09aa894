/*
 * Bundles an artifact with its blueprint, blueprint version, version trace and role context for
 * the UI, plus optional signoffs and a subscription level. The nested details hold an optional
 * user, group, global API key and link.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.security.PublicGlobalAPIKey;
import com.daltetra.gh.core.models.security.PublicGroup;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.security.model.PublicUser;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;

@UIModel
public class UIArtifact {
    public Artifact artifact;
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    public BlueprintVersionTrace blueprintVersionTrace;
    public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
    @UIModel
    public static class UIArtifactDetails {
        @UINullable public PublicUser user;
        @UINullable public PublicGroup group;
        @UINullable public PublicGlobalAPIKey globalAPIKey;
        @UINullable public String daltetraLink;
    }
    @UINullable public List<Signoff> signoffs;
    @UINullable public Subscription.SubscriptionLevel subscriptionLevel;
    public UIArtifactDetails uiArtifactDetails;

    /**
     * Only the details holder is created here, with all its fields null. Every other field starts
     * null for callers to fill, so uiArtifactDetails is the only non-null field on a new object.
     */
    public UIArtifact() {
        uiArtifactDetails = new UIArtifactDetails();
    }
}
