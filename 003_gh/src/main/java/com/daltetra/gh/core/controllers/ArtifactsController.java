/*
 * Exposes artifact endpoints under /api/artifacts: fetching one or several by id, exporting one as
 * a file download, saving, creating, deleting, searching and preparing a save. Every handler
 * follows the same order: it opens a read transaction only long enough to resolve the caller's
 * AuthCtx from the request, closes it, and then passes that context to IArtifactsService or
 * IExportService outside the transaction. Handlers marked @AuditedCall declare their audit message
 * in the annotation, while the two @AuditInline handlers, save and create, build their success and
 * failure entries through auditTrailService themselves. The handlers for save, create and delete
 * also carry a @GovernAction naming the ActionType they perform.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.models.ui.UIGetArtifactsResult;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.export.IExportService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ArtifactsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IArtifactsService artifactsService;
    @Autowired
    private IExportService exportService;

    /**
     * The annotation array alternates keys and values, and the artifactId value is the
     * ${artifactId} placeholder, matching the request parameter of the same name.
     */
    @AuditedCall({"msgType", "artifact-get", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/artifacts/get", method = RequestMethod.GET)
    @ResponseBody
    public UIArtifact get(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        // The try-with-resources closes the read transaction as soon as the user is resolved, so
        // the service call below runs with the AuthCtx but outside this transaction.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return artifactsService.getArtifact(authCtx, artifactId);
    }

    @AuditedCall({"msgType", "artifact-export", "artifactId", "${artifactId}", "exportType", "${exportType}"})
    @RequestMapping(value = "/api/artifacts/export", method = RequestMethod.GET)
    public void export(HttpServletRequest req,
                       HttpServletResponse resp,
                       @RequestParam String artifactId,
                       @RequestParam ExportType exportType) throws IOException, DKUSecurityException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // Export uses the NoXSRF variant of the user lookup, unlike the other handlers in this
            // class, and it answers with a raw file stream rather than a @ResponseBody value.
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        ExportFile file = exportService.exportArtifact(authCtx, artifactId, exportType);
        // Streams the exported bytes with the file's MIME type and file name; the handler returns
        // void because writeStream fills the response itself.
        writeStream(resp, file.data, file.mimeType.mimeType, file.fileName);
    }

    @AuditedCall({"msgType", "artifact-list-by-artifact-ids", "artifactIds", "${artifactIds}"})
    @RequestMapping(value = "/api/artifacts/list-by-artifact-ids", method = RequestMethod.POST)
    @ResponseBody
    public UIGetArtifactsResult listByArtifactIds(
        HttpServletRequest req,
        @RequestParam List<String> artifactIds
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // All requested ids are resolved in one service call, with null passed as the third
        // argument, and the per-id outcomes are wrapped by UIGetArtifactsResult.build into the
        // response body.
        return UIGetArtifactsResult.build(artifactsService.getArtifactsOrExceptions(authCtx, artifactIds, null));
    }

    @AuditInline
    @RequestMapping(value = "/api/artifacts/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.ARTIFACT_SAVE)
    @ResponseBody
    public UIArtifact save(HttpServletRequest req, @RequestParam Artifact artifact) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UIArtifact uiArtifact = artifactsService.saveArtifact(authCtx, artifact);
            // The success entry is emitted only after saveArtifact returns, and it takes the id
            // from the saved result rather than from the request body.
            auditTrailService.generic("artifact-save").with("artifactId", uiArtifact.artifact.id).emit();
            return uiArtifact;
        } catch (Exception e) {
            auditTrailService.failure("artifact-save", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/artifacts/create", method = RequestMethod.POST)
    @GovernAction(ActionType.ARTIFACT_CREATE)
    @ResponseBody
    public ArtifactDescription create(HttpServletRequest req, @RequestParam Artifact artifact) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            ArtifactDescription artifactDescription = artifactsService.createArtifact(authCtx, artifact);
            // As in save, the audited id comes from the ArtifactDescription returned by the
            // service, so the entry records the id reported for the new artifact.
            auditTrailService.generic("artifact-create").with("artifactId", artifactDescription.artifactId).emit();
            return artifactDescription;
        } catch (Exception e) {
            auditTrailService.failure("artifact-create", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "artifact-delete", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/artifacts/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.ARTIFACT_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Nothing is returned, so a failed delete shows up only as the exception thrown by
        // deleteArtifact.
        artifactsService.deleteArtifact(authCtx, artifactId);
    }

    @AuditedCall({"msgType", "artifact-search"})
    @RequestMapping(value = "/api/artifacts/search", method = RequestMethod.POST)
    @ResponseBody
    public UIArtifactSearchResults search(HttpServletRequest req, @RequestParam ArtifactSearchQuery artifactSearchQuery) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return artifactsService.search(authCtx, artifactSearchQuery);
    }

    @RequestMapping(value = "/api/artifacts/save/prepare", method = RequestMethod.POST)
    @ResponseBody
    public UIArtifact prepareSave(HttpServletRequest req, @RequestParam Artifact artifact) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return artifactsService.prepareSaveArtifact(authCtx, artifact);
    }
}
