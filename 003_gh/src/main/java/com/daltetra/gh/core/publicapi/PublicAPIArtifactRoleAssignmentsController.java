package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IArtifactRoleAssignmentsService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIArtifactRoleAssignmentsController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IArtifactRoleAssignmentsService artifactRoleAssignmentsService;

    /**
     * Creates a new artifact roles and assignments
     * @param req The HTTP servlet request
     * @return Created artifact roles and assignments
     * @throws Exception If anything goes wrong
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/artifact-role-assignments", method = RequestMethod.POST)
    @GovernAction(ActionType.ARTIFACT_ROLE_ASSIGNMENTS_CREATE)
    @ResponseBody
    public ArtifactRoleAssignments create(HttpServletRequest req) throws Exception {
        // Audited inline rather than through @AuditedCall, so the success event can carry the
        // artifactId of the created object, which is only known after creation. Any failure emits
        // a failure event and is rethrown unchanged.
        try {
            // Authentication runs before the body is parsed, so an unauthenticated call fails
            // without reading the body.
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            ArtifactRoleAssignments artifactRoleAssignments = getRequestBodyAs(req, ArtifactRoleAssignments.class);
            ArtifactRoleAssignments createdArtifactRoleAssignments =
                    artifactRoleAssignmentsService.createArtifactRoleAssignments(authCtx, artifactRoleAssignments);
            // The artifactId comes from the service's result, not from the request body.
            auditTrailService.generic("artifact-role-assignments-create")
                    .with("artifactId", createdArtifactRoleAssignments.artifactId)
                    .emit();
            return createdArtifactRoleAssignments;
        } catch (Exception e) {
            auditTrailService.failure("artifact-role-assignments-create", e).emit();
            // Rethrown so the caller still gets the original error once the failure is audited.
            throw e;
        }
    }

    /**
     * Get artifact roles and assignments
     * @param req The HTTP servlet request
     * @param artifactId ID of the artifact
     * @return Matching artifact roles and assignments, if any
     * @throws Exception If anything goes wrong
     */
    @AuditedCall( {
            "msgType", "artifact-role-assignments-get",
            "artifactId", "${artifactId}"
    })
    @RequestMapping(value = "/publicapi/artifact-role-assignments/{artifactId}", method = RequestMethod.GET)
    @ResponseBody
    public ArtifactRoleAssignments get(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return artifactRoleAssignmentsService.getArtifactRoleAssignments(authCtx, artifactId);
    }

    /**
     * Save an artifact roles and assignments
     * @param req The HTTP servlet request
     * @param artifactId The artifact ID
     * @return The saved artifact roles and assignments
     * @throws Exception If anything goes wrong
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/artifact-role-assignments/{artifactId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.ARTIFACT_ROLE_ASSIGNMENTS_SAVE)
    @ResponseBody
    public ArtifactRoleAssignments save(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            ArtifactRoleAssignments artifactRoleAssignments = getRequestBodyAs(req, ArtifactRoleAssignments.class);
            // The path ID must equal the body ID, so one resource cannot be written under another
            // resource's URL. A null on both sides counts as a match.
            if (!StringUtils.equals(artifactId, artifactRoleAssignments.artifactId)) {
                // Thrown inside the try, so a mismatch is also recorded as a save failure.
                throw new ValidationException("Artifact IDs do not match: " + artifactId + " , " + artifactRoleAssignments.artifactId);
            }
            ArtifactRoleAssignments savedArtifactRoleAssignments =
                    artifactRoleAssignmentsService.saveArtifactRoleAssignments(authCtx, artifactRoleAssignments);
            auditTrailService.generic("artifact-role-assignments-save")
                    .with("artifactId", savedArtifactRoleAssignments.artifactId)
                    .emit();
            return savedArtifactRoleAssignments;
        } catch (Exception e) {
            auditTrailService.failure("artifact-role-assignments-save", e).emit();
            throw e;
        }
    }

    /**
     * Delete an artifact roles and assignments
     * @param req The HTTP servlet request
     * @param artifactId The artifact ID
     * @throws Exception If anything goes wrong
     */
    @AuditedCall( {
            "msgType", "artifact-role-assignments-delete",
            "artifactId", "${artifactId}"
    })
    @RequestMapping(value = "/publicapi/artifact-role-assignments/{artifactId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.ARTIFACT_ROLE_ASSIGNMENTS_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        // Audit comes from @AuditedCall using the path artifactId; no inline audit runs here.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        artifactRoleAssignmentsService.deleteArtifactRoleAssignments(authCtx, artifactId);
    }

}
