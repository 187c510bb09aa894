/*
 * Returns a single blueprint version or a list of blueprint versions as JSON written straight to
 * the response. Both handlers resolve the caller's AuthCtx in a short read transaction and call
 * IBlueprintsService. They emit a success audit entry before writing the JSON. Any exception along
 * the way emits a failure entry and is rethrown.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class BlueprintVersionsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IBlueprintsService blueprintsService;

    @AuditInline
    @RequestMapping(value = "/api/blueprint-versions/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UIBlueprintVersion uiBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
            // The audit entry identifies the version by the id carried in the service result, its
            // blueprintId and versionId, rather than by the request parameter.
            auditTrailService.generic("blueprint-version-get")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            // Writing comes after the audit emit, so nothing is written here when either the
            // lookup or the emit throws.
            writeJSON(resp, uiBlueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-version-get", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/blueprint-versions/list", method = RequestMethod.GET)
    public void list(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required = false) String blueprintId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The success entry is created up front so the branch below can attach blueprintId,
            // but it is emitted only after the list call returns.
            AuditTrailService.EmittableAuditObj obj = auditTrailService.generic("blueprint-versions-list");
            List<UIBlueprintVersion> uiBlueprintVersions;
            // A null, empty or whitespace-only blueprintId, for example "  ", counts as absent.
            // Such a request goes to listBlueprintVersions, and its audit entry has no
            // blueprintId.
            if (StringUtils.isNotBlank(blueprintId)) {
                obj.with("blueprintId", blueprintId);
                uiBlueprintVersions = blueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);
            } else {
                uiBlueprintVersions = blueprintsService.listBlueprintVersions(authCtx);
            }
            obj.emit();
            writeJSON(resp, uiBlueprintVersions);
        } catch (Exception e) {
            // The failure entry carries no blueprintId, even when one was given.
            auditTrailService.failure("blueprint-versions-list", e).emit();
            throw e;
        }
    }
}
