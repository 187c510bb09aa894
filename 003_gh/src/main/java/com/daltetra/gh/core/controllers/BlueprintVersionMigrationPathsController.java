/*
 * Lists the blueprint version migration paths offered for an artifact and applies a chosen one.
 * Both handlers resolve the caller's AuthCtx in a read transaction that is closed before they
 * delegate to IBlueprintVersionMigrationPathsService. The list call is audited by annotation,
 * while apply is an @AuditInline governed action of type ARTIFACT_TEMPLATE_UPDATE that writes its
 * own success or failure audit entry.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.migration_paths.IBlueprintVersionMigrationPathsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class BlueprintVersionMigrationPathsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IBlueprintVersionMigrationPathsService blueprintVersionMigrationPathsService;

    @AuditedCall({"msgType", "artifact-blueprint-version-migration-paths-list", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/blueprint-version-migration-paths/list", method = RequestMethod.GET)
    @ResponseBody
    public List<BlueprintVersionMigrationPath> list(
        HttpServletRequest req,
        @RequestParam String artifactId
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Returns the service's list as the JSON body; which paths appear for this artifact and
        // caller is decided by the service.
        return blueprintVersionMigrationPathsService.listBlueprintVersionMigrationPaths(authCtx, artifactId);
    }

    @AuditInline
    @RequestMapping(value = "/api/blueprint-version-migration-paths/apply", method = RequestMethod.POST)
    @GovernAction(ActionType.ARTIFACT_TEMPLATE_UPDATE)
    @ResponseBody
    public void apply(
        HttpServletRequest req,
        @RequestParam String artifactId,
        @RequestParam String blueprintVersionMigrationPathId
    ) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The success entry below is emitted only if this call returns; if it throws, control
            // goes straight to the catch.
            blueprintVersionMigrationPathsService.applyBlueprintVersionMigrationPath(authCtx, artifactId, blueprintVersionMigrationPathId);
            auditTrailService.generic("artifact-template-update")
                    .with("artifactId", artifactId)
                    .with("blueprintVersionMigrationPathId", blueprintVersionMigrationPathId)
                    .emit();
        } catch (Exception e) {
            // The failure entry repeats both request parameters, which are known even when the
            // service call fails because they come from the request itself.
            auditTrailService.failure("artifact-template-update", e)
                    .with("artifactId", artifactId)
                    .with("blueprintVersionMigrationPathId", blueprintVersionMigrationPathId)
                    .emit();
            // Rethrowing hands the original exception back to the caller after the failure has
            // been recorded.
            throw e;
        }
    }
}
