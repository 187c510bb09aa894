/*
 * Analyses a blueprint version and reports the findings as InfoMessages, either looked up by id or
 * taken from a BlueprintVersion object passed in.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.io.IOException;

public interface IAdminBlueprintsAnalysisService {

    InfoMessage.InfoMessages analysis(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws DKUSecurityException, IOException;

    /**
     * Overload that receives the version object itself instead of an id to look up.
     */
    InfoMessage.InfoMessages analysis(AuthCtx authCtx, BlueprintVersion blueprintVersion) throws DKUSecurityException, IOException;

}
