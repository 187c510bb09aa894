/*
 * Admin operations over the full lifecycle of blueprints and their versions: create, import,
 * export, save, status change, delete, read, list, and counting the artifacts tied to a version.
 * Reads return UI models and exports return export models. Every create, import, save, status and
 * delete method also declares LicenseLimitException, while reads, lists, exports and the count do
 * not, so write callers must handle license limits as well as security and IO failures.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IAdminBlueprintsService {

    // Blueprint

    UIBlueprint createBlueprint(AuthCtx authCtx, Blueprint blueprint, String initialBlueprintVersionId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Takes two behaviour options: one for how user and container references are validated and one
     * for how migration paths in the export are imported.
     */
    UIBlueprint importBlueprintWithVersions(AuthCtx authCtx, BlueprintExport blueprintExport, UsersContainersValidationConfig.ValidationBehavior validationBehavior, BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws DKUSecurityException, IOException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Counterpart of importBlueprintWithVersions; it declares no license-limit exception, unlike
     * the import.
     */
    BlueprintExport exportBlueprintWithVersions(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

    UIBlueprint saveBlueprint(AuthCtx authCtx, Blueprint blueprint) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    void deleteBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

    List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException;

    // Blueprint version

    UIBlueprintVersion importBlueprintVersion(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean createBlueprint, UsersContainersValidationConfig.ValidationBehavior validationBehavior, BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Counterpart of importBlueprintVersion, which additionally takes a createBlueprint flag and
     * the same two import behaviour options.
     */
    BlueprintVersionExport exportBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    UIBlueprintVersion createBlueprintVersion(AuthCtx authCtx, String newBlueprintId, String newVersionId, @Nullable String fallbackBlueprintId, @Nullable String fallbackVersionId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * The boolean chooses whether release validation runs as part of this save.
     */
    UIBlueprintVersion saveBlueprintVersion(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean withReleaseValidation) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Takes only the id and the target status, so the status changes without sending the full
     * version body.
     */
    UIBlueprintVersion updateBlueprintVersionStatus(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, BlueprintVersionStatus status) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    void deleteBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException;

    List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

    /**
     * Returns the count as a long for the given version id, and is the only method here that
     * returns a number.
     */
    long countBlueprintVersionExistingArtifacts(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

}
