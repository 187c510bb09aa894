/*
 * Read-only access to blueprints and blueprint versions for a caller: each method takes the
 * caller's AuthCtx and returns UI models, and the interface declares no write operation.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;
import java.util.List;

public interface IBlueprintsService {

    // Blueprint

    UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

    List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException;

    // Blueprint version

    UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /**
     * In BlueprintsService this leaves out DRAFT versions and any version the caller cannot read.
     */
    List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException;

    List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

}
