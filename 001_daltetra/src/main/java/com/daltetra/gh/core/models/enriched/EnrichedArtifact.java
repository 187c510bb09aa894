/*
 * Extends the permission-free enriched artifact with the blueprint's role assignments, optional
 * artifact-level role assignments and blueprint permissions. A visitor passed to accept walks the
 * inherited parts first, then each of these three when non-null, and is given the whole object
 * last. Equality and hashing add the three fields to the inherited comparison.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class EnrichedArtifact extends EnrichedArtifactWithoutPermissions {

    public BlueprintRoleAssignments blueprintRoleAssignments;

    /**
     * Null when the artifact has no role assignments of its own; accept and equals both tolerate
     * this.
     */
    @Nullable
    public ArtifactRoleAssignments artifactRoleAssignments;

    public BlueprintPermissions blueprintPermissions;

    /**
     * Visits in a fixed order: inherited blueprint, version, trace, artifact and each sign-off,
     * then blueprint role assignments, artifact role assignments and permissions, skipping any
     * that are null. The inherited entities are not null-checked, so they must all be set before
     * calling this.
     */
    public void accept(IEnrichedArtifactVisitor enrichedArtifactVisitor) {
        super.acceptWithoutSelf(enrichedArtifactVisitor);
        if (blueprintRoleAssignments != null) {
            blueprintRoleAssignments.accept(enrichedArtifactVisitor);
        }
        if (artifactRoleAssignments != null) {
            artifactRoleAssignments.accept(enrichedArtifactVisitor);
        }
        if (blueprintPermissions != null) {
            blueprintPermissions.accept(enrichedArtifactVisitor);
        }
        // Visiting this object last means a visitor has already seen every child by the time it
        // reaches the enclosing artifact.
        enrichedArtifactVisitor.visit(this);
    }

    /**
     * Leaves the added fields and inherited entity fields null, with an empty sign-off list and
     * empty details.
     */
    public EnrichedArtifact() {}

    public EnrichedArtifact(
            Blueprint blueprint, BlueprintVersion blueprintVersion, BlueprintVersionTrace blueprintVersionTrace,
            Artifact artifact, @Nullable List<Signoff> signoffs, EnrichedArtifactDetails enrichedArtifactDetails,
            BlueprintRoleAssignments blueprintRoleAssignments,
            @Nullable ArtifactRoleAssignments artifactRoleAssignments, BlueprintPermissions blueprintPermissions) {
        super(blueprint, blueprintVersion, blueprintVersionTrace, artifact, signoffs, enrichedArtifactDetails);
        this.blueprintRoleAssignments = blueprintRoleAssignments;
        this.artifactRoleAssignments = artifactRoleAssignments;
        this.blueprintPermissions = blueprintPermissions;
    }

    /**
     * Takes the role assignments and permissions ahead of the artifact, unlike the constructor,
     * and passes every argument through unchanged in the constructor's order.
     */
    public static EnrichedArtifact build(
            Blueprint blueprint, BlueprintVersion blueprintVersion, BlueprintVersionTrace blueprintVersionTrace,
            BlueprintRoleAssignments rawBlueprintRoleAssignments,
            @Nullable ArtifactRoleAssignments rawArtifactRoleAssignments, BlueprintPermissions blueprintPermissions,
            Artifact artifact, @Nullable List<Signoff> signoffs, EnrichedArtifactDetails enrichedArtifactDetails) {
        return new EnrichedArtifact(blueprint, blueprintVersion, blueprintVersionTrace, artifact, signoffs, enrichedArtifactDetails,
                rawBlueprintRoleAssignments, rawArtifactRoleAssignments, blueprintPermissions);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance never equals a plain
        // EnrichedArtifactWithoutPermissions, even when the shared fields match.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        EnrichedArtifact that = (EnrichedArtifact) o;
        return Objects.equals(blueprintRoleAssignments, that.blueprintRoleAssignments) && Objects
                .equals(artifactRoleAssignments, that.artifactRoleAssignments) && Objects
                .equals(blueprintPermissions, that.blueprintPermissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), blueprintRoleAssignments, artifactRoleAssignments, blueprintPermissions);
    }


}
