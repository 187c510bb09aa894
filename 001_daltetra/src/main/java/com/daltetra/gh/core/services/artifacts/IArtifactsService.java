/*
 * Declares the user-facing artifact operations, each taking an AuthCtx: create, save,
 * prepare-save, delete, single and batch reads, permission-checked mapping of an EnrichedArtifact,
 * and search. Results are UI models such as ArtifactDescription, UIArtifact and
 * UIArtifactSearchResults rather than the EnrichedArtifact values that IArtifactsDataService
 * returns.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactException;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IArtifactsService {

    /**
     * Create is the only operation here that declares LimitsStatusComputer.LicenseLimitException,
     * so license limits can reject it. Save and delete do not declare that exception.
     */
    ArtifactDescription createArtifact(AuthCtx authCtx, Artifact newArtifact) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    // for create, ensure that the artifact ID is unique before calling this method
    UIArtifact saveArtifact(AuthCtx authCtx, Artifact artifact) throws IOException, DKUSecurityException;
    UIArtifact prepareSaveArtifact(AuthCtx authCtx, Artifact artifact) throws IOException, DKUSecurityException;
    void deleteArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    UIArtifact getArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException ;
    /**
     * Batch read that returns one Either per result, holding either a UIArtifactException or the
     * UIArtifact. includeHiddenChildren is a nullable Boolean, so it can be true, false or unset.
     */
    List<Either<UIArtifactException, UIArtifact>> getArtifactsOrExceptions(AuthCtx authCtx, List<String> artifactIds, @Nullable Boolean includeHiddenChildren)
            throws IOException, DKUSecurityException;

    /**
     * The subscription may be null; read permissions are checked before mapping to a UIArtifact.
     */
    UIArtifact checkArtifactReadPermissionsAndMapToUIArtifact(final AuthCtx authCtx, EnrichedArtifact enrichedArtifact, @Nullable final Subscription subscription) throws IOException, DKUSecurityException;
    /**
     * Declares no checked exceptions, so IO failures cannot surface as IOException. Errors for the
     * artifact come back in the Either instead, and only a nullable subscription level is passed.
     */
    Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, @Nullable Subscription.SubscriptionLevel subscriptionLevel);

    UIArtifactSearchResults search(AuthCtx authCtx, ArtifactSearchQuery searchQuery) throws IOException, DKUSecurityException;

}
