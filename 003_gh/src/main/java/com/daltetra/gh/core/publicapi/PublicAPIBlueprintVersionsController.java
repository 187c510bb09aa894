package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIBlueprintVersionsController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IBlueprintsService blueprintsService;

    /**
     * List all blueprint versions for a given blueprint
     * @param req An HTTP servlet request
     * @param resp An HTTP servlet response
     * @param blueprintId Blueprint ID to list all blueprint versions for
     * @throws Exception If anything goes wrong
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/blueprint/{blueprintId}/versions", method = RequestMethod.GET)
    public void list(HttpServletRequest req,
                                HttpServletResponse resp,
                                @PathVariable String blueprintId) throws Exception {
        // The blueprint ID is audited inline after listing succeeds; any exception emits a failure
        // event and is rethrown.
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            List<UIBlueprintVersion> uiBlueprintVersions =
                    blueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);
            auditTrailService.generic("blueprint-versions-list")
                    .with("blueprintId", blueprintId)
                    .emit();
            // Written straight to the response rather than through @ResponseBody, so the list is
            // sent as JSON by writeJSON.
            writeJSON(resp, uiBlueprintVersions);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-versions-list", e).emit();
            throw e;
        }
    }

    /**
     * Gets a blueprint version
     * @param req An HTTP servlet request
     * @param resp An HTTP servlet response
     * @param blueprintId Blueprint ID
     * @param versionId Version ID to get
     * @throws Exception If anything goes wrong
     */
    @AuditedCall( {
            "msgType", "blueprint-version-get",
            "blueprintId", "${blueprintId}",
            "versionId", "${versionId}"
    })
    @RequestMapping(value = "/publicapi/blueprint/{blueprintId}/version/{versionId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req,
                    HttpServletResponse resp,
                    @PathVariable String blueprintId,
                    @PathVariable String versionId) throws Exception {
        // The two path parts are combined into one BlueprintVersionId before the lookup.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        UIBlueprintVersion uiBlueprintVersion =
                blueprintsService.getBlueprintVersion(authCtx, BlueprintVersionId.build(blueprintId, versionId));
        // There is no inline audit here; @AuditedCall records both IDs from the path.
        writeJSON(resp, uiBlueprintVersion);
    }

}
