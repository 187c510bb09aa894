/*
 * Maps the sign-off workflow of an artifact step to /publicapi endpoints: reading sign-offs,
 * creating one, handling feedback and approvals and their delegation, changing status and
 * scheduling a reset. Every handler resolves an AuthCtx from the request through MetaAuthService
 * first. Every per-step handler also combines the artifactId and stepId path segments into a
 * SignoffId and passes both to ISignoffsService. Unlike the other public API controllers, these
 * handlers return their values, and @ResponseBody has Spring serialize them. All the POST, PUT and
 * DELETE handlers carry a matching @GovernAction type, while the three GET handlers do not.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.api.SignoffUpdateStatus;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffDetails;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.ui.UISignoffApprovalData;
import com.daltetra.gh.core.models.ui.UISignoffFeedbackData;
import com.daltetra.gh.core.services.signoff.ISignoffsService;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPISignoffsController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;

    @Autowired private ISignoffsService signoffsService;

    /**
     * Lists the sign-offs of one artifact; this is the only endpoint here keyed by artifactId
     * alone, with no step segment.
     */
    @AuditedCall({"msgType", "signoffs-list", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/signoffs", method = RequestMethod.GET)
    @ResponseBody
    public List<Signoff> list(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The returned List is serialized by Spring through @ResponseBody rather than by
        // writeJSON.
        return signoffsService.getSignoffs(authCtx, artifactId);
    }

    /**
     * Reads the sign-off of one workflow step; /signoff/details uses the same key but asks the
     * service for SignoffDetails.
     */
    @AuditedCall({"msgType", "signoff-get", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff", method = RequestMethod.GET)
    @ResponseBody
    public Signoff get(HttpServletRequest req,
                       @PathVariable String artifactId,
                       @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // SignoffId.build joins the two path segments into the key that every per-step service
        // call takes.
        return signoffsService.getSignoff(authCtx, SignoffId.build(artifactId, stepId));
    }

    @AuditedCall({"msgType", "signoff-get-details", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/details", method = RequestMethod.GET)
    @ResponseBody
    public SignoffDetails getDetails(HttpServletRequest req,
                                     @PathVariable String artifactId,
                                     @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        return signoffsService.getSignoffDetails(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * Creates a sign-off for a step; the request body is not read, so the artifact and step ids in
     * the path are its only input.
     */
    @AuditedCall({"msgType", "signoff-create", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/create", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_CREATE)
    @ResponseBody
    public Signoff createSignoff(HttpServletRequest req,
                           @PathVariable String artifactId,
                           @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        return signoffsService.createSignoff(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * Delegates feedback for one group to another user; groupId comes from a required query
     * parameter, so Spring rejects a request that omits it before this method runs.
     */
    @AuditedCall({"msgType", "signoff-delegate-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/delegate-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_FEEDBACK)
    @ResponseBody
    public Signoff delegateFeedback(HttpServletRequest req,
                                    @PathVariable String artifactId,
                                    @PathVariable String stepId,
                                    @RequestParam String groupId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The delegated user is read from the JSON body, after the AuthCtx has been resolved.
        UserUsersContainer delegatedUser = getRequestBodyAs(req, UserUsersContainer.class);
        // Requires a non-blank login, so a body with an empty or whitespace-only login is turned
        // away before the service is called.
        ValidatorUtils.validateThat(StringUtils.isNotBlank(delegatedUser.login), "Delegated user login is required");

        return signoffsService.delegateFeedback(authCtx, SignoffId.build(artifactId, stepId), groupId, delegatedUser);
    }

    /**
     * Adds feedback for the group named in the required groupId query parameter; the feedback
     * content comes from the body.
     */
    @AuditedCall({"msgType", "signoff-add-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_FEEDBACK)
    @ResponseBody
    public SignoffFeedback addFeedback(HttpServletRequest req,
                                       @PathVariable String artifactId,
                                       @PathVariable String stepId,
                                       @RequestParam String groupId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        UISignoffFeedbackData signoffFeedback = getRequestBodyAs(req, UISignoffFeedbackData.class);
        // Only the status field is checked here; the other feedback fields go to the service as
        // sent.
        ValidatorUtils.validateThat(signoffFeedback.status != null, "Feedback status is required");

        return signoffsService.addFeedback(authCtx, SignoffId.build(artifactId, stepId), groupId, signoffFeedback);
    }

    /**
     * Edits one feedback entry, addressed by feedbackId in the path; it shares that URL with
     * deleteFeedback, and the HTTP method selects PUT or DELETE.
     */
    @AuditedCall({"msgType", "signoff-edit-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}", "feedbackId", "${feedbackId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/feedback/{feedbackId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.SIGNOFF_EDIT_FEEDBACK)
    @ResponseBody
    public SignoffFeedback editFeedback(HttpServletRequest req,
                                        @PathVariable String artifactId,
                                        @PathVariable String stepId,
                                        @PathVariable String feedbackId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        UISignoffFeedbackData signoffFeedback = getRequestBodyAs(req, UISignoffFeedbackData.class);
        // The body is parsed first, then the id and status are checked in that order, so a request
        // failing both reports the id error.
        ValidatorUtils.validateThat(StringUtils.isNotBlank(feedbackId), "Feedback id is required");
        ValidatorUtils.validateThat(signoffFeedback.status != null, "Feedback status is required");

        return signoffsService.editFeedback(authCtx, SignoffId.build(artifactId, stepId), feedbackId, signoffFeedback);
    }

    /**
     * Deletes a feedback entry; there is no body and no check on feedbackId, and the service is
     * called with the caller's AuthCtx, the step key and the id.
     */
    @AuditedCall({"msgType", "signoff-delete-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}", "feedbackId", "${feedbackId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/feedback/{feedbackId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_DELETE_FEEDBACK)
    @ResponseBody
    public void deleteFeedback(HttpServletRequest req,
                               @PathVariable String artifactId,
                               @PathVariable String stepId,
                               @PathVariable String feedbackId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        signoffsService.deleteFeedback(authCtx, SignoffId.build(artifactId, stepId), feedbackId);
    }

    /**
     * Delegates the step's approval to another user; unlike delegateFeedback it takes no groupId,
     * since the approval is addressed by the step alone.
     */
    @AuditedCall({"msgType", "signoff-delegate-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/delegate-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_APPROVAL)
    @ResponseBody
    public Signoff delegateApproval(HttpServletRequest req,
                                    @PathVariable String artifactId,
                                    @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        UserUsersContainer delegatedUser = getRequestBodyAs(req, UserUsersContainer.class);
        // Same non-blank login check as in delegateFeedback.
        ValidatorUtils.validateThat(StringUtils.isNotBlank(delegatedUser.login), "Delegated user login is required");

        return signoffsService.delegateApproval(authCtx, SignoffId.build(artifactId, stepId), delegatedUser);
    }

    /**
     * The approval endpoints share one URL per step with no approval id; POST adds, PUT edits and
     * DELETE removes it.
     */
    @AuditedCall({"msgType", "signoff-add-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_APPROVAL)
    @ResponseBody
    public SignoffApproval addApproval(HttpServletRequest req,
                                       @PathVariable String artifactId,
                                       @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        UISignoffApprovalData signoffApprovalData = getRequestBodyAs(req, UISignoffApprovalData.class);
        // Both add and edit require a non-null status in the body before reaching the service.
        ValidatorUtils.validateThat(signoffApprovalData.status != null, "Approval status is required");

        return signoffsService.addApproval(authCtx, SignoffId.build(artifactId, stepId), signoffApprovalData);
    }

    @AuditedCall({"msgType", "signoff-edit-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/approval", method = RequestMethod.PUT)
    @GovernAction(ActionType.SIGNOFF_EDIT_APPROVAL)
    @ResponseBody
    public SignoffApproval editApproval(HttpServletRequest req,
                                       @PathVariable String artifactId,
                                       @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        UISignoffApprovalData signoffApprovalData = getRequestBodyAs(req, UISignoffApprovalData.class);
        // Same status check as addApproval; the step key rather than an id in the body selects the
        // approval to edit.
        ValidatorUtils.validateThat(signoffApprovalData.status != null, "Approval status is required");

        return signoffsService.editApproval(authCtx, SignoffId.build(artifactId, stepId), signoffApprovalData);
    }

    /**
     * Removes the step's approval; only the step key is sent to the service.
     */
    @AuditedCall({"msgType", "signoff-delete-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/approval", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_DELETE_APPROVAL)
    @ResponseBody
    public void deleteApproval(HttpServletRequest req,
                               @PathVariable String artifactId,
                               @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        signoffsService.deleteApproval(authCtx, SignoffId.build(artifactId, stepId));
    }

    @AuditedCall({"msgType", "signoff-update-status", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/update-status", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_UPDATE_STATUS)
    @ResponseBody
    public @Nullable Signoff updateStatus(HttpServletRequest req,
                                 @PathVariable String artifactId,
                                 @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // No validation is applied to the body here, unlike the feedback and approval handlers.
        SignoffUpdateStatus signoffUpdateStatus = getRequestBodyAs(req, SignoffUpdateStatus.class);

        // The body's three fields are unpacked into separate arguments: the target status, the
        // users to e-mail and the reloadConfForReset flag.
        return signoffsService.updateStatus(authCtx, SignoffId.build(artifactId, stepId), signoffUpdateStatus.targetStatus, signoffUpdateStatus.usersToSendEmailTo, signoffUpdateStatus.reloadConfForReset);
    }

    /**
     * Schedules a reset of the step's sign-off from a SignoffRecurrenceConfiguration sent as the
     * body.
     */
    @AuditedCall({"msgType", "signoff-schedule-reset", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/workflow/step/{stepId}/signoff/schedule-reset", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_SCHEDULE_RESET)
    @ResponseBody
    public Signoff scheduleReset(HttpServletRequest req,
                                          @PathVariable String artifactId,
                                          @PathVariable String stepId)
            throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        SignoffRecurrenceConfiguration data = getRequestBodyAs(req, SignoffRecurrenceConfiguration.class);

        // The configuration is handed to the service as parsed, with no field checked in this
        // handler.
        return signoffsService.scheduleReset(authCtx, SignoffId.build(artifactId, stepId), data);
    }
}
