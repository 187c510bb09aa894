package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.export.IExportService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIArtifactsController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IArtifactsService artifactsService;

    @Autowired
    private IExportService exportService;

    /**
     * Creates a new artifact
     * @param req An HTTP servlet request
     * @return The description of the created artifact
     * @throws Exception If anything goes wrong
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/artifacts", method = RequestMethod.POST)
    @GovernAction(ActionType.ARTIFACT_CREATE)
    @ResponseBody
    public ArtifactDescription create(HttpServletRequest req) throws Exception {
        // Unlike save, the body is parsed before authentication, so a malformed body fails even
        // for an unauthenticated caller. Both failures are audited.
        try {
            Artifact inputArtifact = getRequestBodyAs(req, Artifact.class);
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            ArtifactDescription artifactDescription = artifactsService.createArtifact(authCtx, inputArtifact);
            // The audit ID comes from the created description, since the request artifact may
            // carry no ID yet.
            auditTrailService.generic("artifact-create")
                    .with("artifactId", artifactDescription.artifactId)
                    .emit();
            return artifactDescription;
        } catch (Exception e) {
            auditTrailService.failure("artifact-create", e).emit();
            // Rethrown after the failure event so error handling upstream is unchanged.
            throw e;
        }
    }

    /**
     * Gets an artifact
     * @param req An HTTP servlet request
     * @param artifactId An artifact ID
     * @return The UI representation of the artifact
     * @throws Exception If anything goes wrong
     */
    @AuditedCall( {
            "msgType", "artifact-get",
            "artifactId", "${artifactId}"
    })
    @RequestMapping(value = "/publicapi/artifact/{artifactId}", method = RequestMethod.GET)
    @ResponseBody
    public UIArtifact get(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return artifactsService.getArtifact(authCtx, artifactId);
    }

    /**
     * Exports an artifact
     * @param req An HTTP servlet request
     * @param resp An HTTP servlet response
     * @param artifactId The artifact ID
     * @param exportType The export type
     * @throws Exception If anything goes wrong
     */
    @AuditedCall( {
            "msgType", "artifact-export",
            "artifactId", "${artifactId}",
            "exportType", "${exportType}"
    })
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/export", method = RequestMethod.GET)
    public void export(HttpServletRequest req,
                          HttpServletResponse resp,
                          @PathVariable String artifactId,
                          @RequestParam ExportType exportType) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The file is streamed as raw bytes with its MIME type and file name rather than returned
        // as JSON, which is why there is no @ResponseBody.
        ExportFile file = exportService.exportArtifact(authCtx, artifactId, exportType);
        writeStream(resp, file.data, file.mimeType.mimeType, file.fileName);
    }

    /**
     * Saves an artifact
     * @param req An HTTP servlet request
     * @param artifactId The artifact ID
     * @return The UI representation of the saved artifact
     * @throws Exception If anything goes wrong
     */
    @AuditedCall( {
            "msgType", "artifact-save",
            "artifactId", "${artifactId}"
    })
    @RequestMapping(value = "/publicapi/artifact/{artifactId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.ARTIFACT_SAVE)
    @ResponseBody
    public UIArtifact save(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        Artifact inputArtifact = getRequestBodyAs(req, Artifact.class);
        // Rejects a body whose id differs from the path, so the wrong artifact cannot be
        // overwritten. A null on both sides passes.
        if (!StringUtils.equals(artifactId, inputArtifact.id)) {
            // Thrown before authentication, so a mismatch fails without checking credentials.
            throw new ValidationException("Artifact IDs do not match: " + artifactId + " , " + inputArtifact.id);
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return artifactsService.saveArtifact(authCtx, inputArtifact);
    }

    /**
     * Deletes an artifact
     * @param req An HTTP servlet request
     * @param artifactId The artifact ID
     * @throws Exception If anything goes wrong
     */
    @AuditedCall( {
            "msgType", "artifact-delete",
            "artifactId", "${artifactId}"
    })
    @RequestMapping(value = "/publicapi/artifact/{artifactId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.ARTIFACT_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        artifactsService.deleteArtifact(authCtx, artifactId);
    }

    /**
     * Searches for artifacts
     * @param req An HTTP servlet request
     * @return Artifact search results
     * @throws Exception If anything goes wrong
     */
    @AuditedCall({
            "msgType", "artifacts-search"
    })
    @RequestMapping(value = "/publicapi/artifacts/search", method = RequestMethod.POST)
    @ResponseBody
    public UIArtifactSearchResults search(HttpServletRequest req) throws Exception {
        // The query comes from a POST body, since a search query is a structured object rather
        // than path parameters.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        ArtifactSearchQuery artifactSearchQuery = getRequestBodyAs(req, ArtifactSearchQuery.class);
        return artifactsService.search(authCtx, artifactSearchQuery);
    }

}
