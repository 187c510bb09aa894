package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Reads artifacts that may already be deleted. Left holds a live artifact and Right holds a
 * deleted one.
 */
public interface IArtifactHistoryAwareService {
    /**
     * Retrieve a possibly historyAware artifact given its id
     */
    Either<EnrichedArtifact, EnrichedDeletedArtifact> getHistoryAwareArtifact(String artifactId) throws IOException;

    /**
     * assigned roles and permissions computation on a historyAware artifact
     */
    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtx(AuthCtx authCtx, Either<EnrichedArtifact, EnrichedDeletedArtifact> historyAwareArtifact) throws IOException;

    /**
     * assigned roles and permissions computation on a potentially historyAware artifact
     */
    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtx(AuthCtx authCtx, @Nullable EnrichedArtifact enrichedArtifact, ExceptionUtils.ThrowingSupplier<EnrichedArtifactWithoutPermissions, IOException> enrichedArtifactWithoutPermissionsSupplier) throws IOException;
}
