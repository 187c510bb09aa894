/*
 * Declares the admin operations on blueprints and on their versions, each taking the caller's
 * AuthCtx as its first argument. Every method that creates, imports, saves, updates or deletes
 * declares LicenseLimitException besides IOException and DKUSecurityException, while the get,
 * list, export and count methods declare only the latter two. Blueprints are addressed by a String
 * id and versions by a BlueprintVersionId. Results come back as UIBlueprint and UIBlueprintVersion
 * rather than the Blueprint and BlueprintVersion models passed in to save.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion.IconSettings;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport.MigrationPathImportBehavior;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IAdminBlueprintsService {
    // Blueprints
    UIBlueprint createBlueprint(AuthCtx authCtx, Blueprint blueprint, String newIdentifier) throws IOException, DKUSecurityException, LicenseLimitException;
    /**
     * Takes a whole BlueprintExport, the blueprint plus its versions, along with the two behaviour
     * settings, which are given per call so one export can be imported under different validation
     * and migration-path rules.
     */
    UIBlueprint importBlueprintWithVersions(AuthCtx authCtx, BlueprintExport blueprintExport, ValidationBehavior validationBehavior, MigrationPathImportBehavior migrationPathImportBehavior)
            throws DKUSecurityException, IOException, LicenseLimitException;
    /**
     * Produces the BlueprintExport type that importBlueprintWithVersions accepts, for the
     * blueprint with the given id.
     */
    BlueprintExport exportBlueprintWithVersions(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;
    /**
     * Unlike createBlueprint, no new identifier is taken here; the whole Blueprint model is passed
     * in and a UIBlueprint is returned.
     */
    UIBlueprint saveBlueprint(AuthCtx authCtx, Blueprint blueprint) throws IOException, DKUSecurityException, LicenseLimitException;
    void deleteBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException, LicenseLimitException;
    UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;
    List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException;

    // Blueprint Versions
    UIBlueprintVersion importBlueprintVersion(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean ignoreOriginVersionErrors,
                                              ValidationBehavior validationBehavior, MigrationPathImportBehavior migrationPathImportBehavior)
            throws IOException, DKUSecurityException, LicenseLimitException;
    /**
     * Single-version counterpart of the blueprint export, returning the BlueprintVersionExport
     * type that importBlueprintVersion takes.
     */
    BlueprintVersionExport exportBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;
    /**
     * Creates a new version under an existing blueprint; name, originVersionId and iconSettings
     * may be null.
     */
    UIBlueprintVersion createBlueprintVersion(AuthCtx authCtx, String blueprintId, String newIdentifier, @Nullable String name, @Nullable String originVersionId, @Nullable IconSettings iconSettings)
            throws IOException, DKUSecurityException, LicenseLimitException;
    /**
     * dangerZoneAccepted is passed on to the data service's save, which checks the danger zone
     * only when it is false.
     */
    UIBlueprintVersion saveBlueprintVersion(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException, DKUSecurityException, LicenseLimitException;
    /**
     * Changes a version's status from just its id and a BlueprintVersionStatus, without passing
     * the whole BlueprintVersion as saveBlueprintVersion does.
     */
    UIBlueprintVersion updateBlueprintVersionStatus(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, BlueprintVersionStatus status) throws IOException, DKUSecurityException, LicenseLimitException;
    void deleteBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException, LicenseLimitException;
    UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;
    List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException;
    /**
     * Same element type as listBlueprintVersions, but narrowed to the versions of the blueprint
     * with the given String id.
     */
    List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;
    /**
     * Returns a long count for the version named by the id; as a read, it declares no
     * LicenseLimitException.
     */
    long countBlueprintVersionExistingArtifacts(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;
}
