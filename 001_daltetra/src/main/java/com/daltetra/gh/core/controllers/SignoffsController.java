/*
 * HTTP endpoints for the signoff of an artifact step: reading details, creating it, adding,
 * editing, deleting and delegating feedback and approvals, changing status, scheduling a reset,
 * listing configured steps and searching a user's signoffs. Every handler follows the same path.
 * It opens a read transaction just long enough to resolve the caller from the request. It then
 * passes the resulting AuthCtx, plus a SignoffId built from artifactId and stepId where a step is
 * involved, to ISignoffsService and returns that result as the response body. The controller holds
 * no per-request state beyond the three injected services.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffDetails;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUserAndGroupId;
import com.daltetra.gh.core.models.signoff.search.SignoffSearchQuery;
import com.daltetra.gh.core.models.ui.UISignoffApprovalData;
import com.daltetra.gh.core.models.ui.UISignoffFeedbackData;
import com.daltetra.gh.core.models.ui.UISignoffSearchResults;
import com.daltetra.gh.core.services.signoff.ISignoffsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ResponseBody on each handler makes Spring serialize the returned object as the HTTP response
 * body instead of treating it as a view name.
 */
@Controller
public class SignoffsController extends DIPInternalControllerBase {

    /**
     * Used only to open the short read transaction around the user lookup in each handler.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Turns the incoming request into the AuthCtx that every service call receives.
     */
    @Autowired
    private UIAuthService authService;
    /**
     * Does all of the signoff work; the handlers here only adapt request parameters into its
     * arguments.
     */
    @Autowired
    private ISignoffsService signoffsService;

    /**
     * The audit values read as alternating keys and values, and the ${...} values refer to handler
     * parameters by name, so the audited fields must match the parameter names below.
     */
    @AuditedCall(value = {
            "msgType", "signoff-get-details",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"
    })
    @RequestMapping(value = "/api/signoffs/get-details", method = RequestMethod.GET)
    @ResponseBody
    public SignoffDetails getSignoffDetails(HttpServletRequest req,
                                            @RequestParam String artifactId,
                                            @RequestParam String stepId) throws Exception {
        // Declared outside the try block so the resolved context outlives the transaction that
        // produced it.
        AuthCtx authCtx;

        // Try-with-resources closes the read transaction before the service call, so it covers
        // only the user lookup, and it is still closed if the lookup throws.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // SignoffId.build pairs the two ids, so artifactId "a1" with stepId "s2" addresses the
        // signoff of step s2 in artifact a1.
        return signoffsService.getSignoffDetails(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * The trailing comma inside the array initializer is legal Java and adds no extra audit entry.
     * This endpoint, like the other state-changing ones, also carries a GovernAction with its own
     * ActionType, which the read-only handlers lack.
     */
    @AuditedCall(value = {
            "msgType", "signoff-create",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/create", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_CREATE)
    @ResponseBody
    public Signoff createSignoff(HttpServletRequest req,
                                 @RequestParam String artifactId,
                                 @RequestParam String stepId) throws Exception {
        // Same lookup-then-delegate sequence as getSignoffDetails, repeated in every handler
        // below.
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The Signoff built by the service is returned as the response body.
        return signoffsService.createSignoff(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * Unlike edit and delete, adding feedback is keyed by groupId rather than by a feedback id,
     * and the groupId is not part of the audit record.
     */
    @AuditedCall(value = {
            "msgType", "signoff-add-feedback",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/add-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_FEEDBACK)
    @ResponseBody
    public SignoffFeedback addFeedback(HttpServletRequest req,
                                       @RequestParam String artifactId,
                                       @RequestParam String stepId,
                                       @RequestParam String groupId,
                                       @RequestParam UISignoffFeedbackData feedback) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // groupId and the feedback payload are passed to the service unchanged; the controller
        // does no validation of either.
        return signoffsService.addFeedback(authCtx, SignoffId.build(artifactId, stepId), groupId, feedback);
    }

    /**
     * feedbackId is included in the audit entries here, so the audit record names the exact
     * feedback entry being edited.
     */
    @AuditedCall(value = {
            "msgType", "signoff-edit-feedback",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
            "feedbackId", "${feedbackId}",
    })
    @RequestMapping(value = "/api/signoffs/edit-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_EDIT_FEEDBACK)
    @ResponseBody
    public SignoffFeedback editFeedback(HttpServletRequest req,
                                        @RequestParam String artifactId,
                                        @RequestParam String stepId,
                                        @RequestParam String feedbackId,
                                        @RequestParam UISignoffFeedbackData feedback) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The SignoffId locates the signoff and feedbackId selects the entry within it.
        return signoffsService.editFeedback(authCtx, SignoffId.build(artifactId, stepId), feedbackId, feedback);
    }

    /**
     * Mapped to HTTP DELETE; because the handler returns void, a successful call sends an empty
     * body.
     */
    @AuditedCall(value = {
            "msgType", "signoff-delete-feedback",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
            "feedbackId", "${feedbackId}"
    })
    @RequestMapping(value = "/api/signoffs/delete-feedback", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_DELETE_FEEDBACK)
    @ResponseBody
    public void deleteFeedback(HttpServletRequest req,
                               @RequestParam String artifactId,
                               @RequestParam String stepId,
                               @RequestParam String feedbackId) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Any exception from the service propagates out of the handler.
        signoffsService.deleteFeedback(authCtx, SignoffId.build(artifactId, stepId), feedbackId);
    }

    /**
     * Returns the whole Signoff rather than a single feedback entry, so the client receives the
     * signoff as the service leaves it after delegation.
     */
    @AuditedCall(value = {
            "msgType", "signoff-delegate-feedback",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/delegate-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_FEEDBACK)
    @ResponseBody
    public Signoff delegateFeedback(HttpServletRequest req,
                                    @RequestParam String artifactId,
                                    @RequestParam String stepId,
                                    @RequestParam String groupId,
                                    @RequestParam UserUsersContainer delegatedUser) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // delegatedUser and groupId are forwarded as they arrive in the request.
        return signoffsService.delegateFeedback(authCtx, SignoffId.build(artifactId, stepId), groupId, delegatedUser);
    }

    /**
     * The approval endpoints take no approval id. The service gets only the SignoffId, the
     * caller's AuthCtx and, for add and edit, the approval payload.
     */
    @AuditedCall(value = {
            "msgType", "signoff-add-approval",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/add-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_APPROVAL)
    @ResponseBody
    public SignoffApproval addApproval(HttpServletRequest req,
                                       @RequestParam String artifactId,
                                       @RequestParam String stepId,
                                       @RequestParam UISignoffApprovalData approval) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The created approval is returned to the client as the response body.
        return signoffsService.addApproval(authCtx, SignoffId.build(artifactId, stepId), approval);
    }

    /**
     * Edit shares its parameter shape with add; only the service method and the governed action
     * differ.
     */
    @AuditedCall(value = {
            "msgType", "signoff-edit-approval",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/edit-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_EDIT_APPROVAL)
    @ResponseBody
    public SignoffApproval editApproval(HttpServletRequest req,
                                        @RequestParam String artifactId,
                                        @RequestParam String stepId,
                                        @RequestParam UISignoffApprovalData approval) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The updated approval returned by the service becomes the response body.
        return signoffsService.editApproval(authCtx, SignoffId.build(artifactId, stepId), approval);
    }

    /**
     * Nothing beyond the artifact and step ids reaches the service, so removal depends on the
     * SignoffId and the caller's AuthCtx alone.
     */
    @AuditedCall(value = {
            "msgType", "signoff-delete-approval",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/delete-approval", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_DELETE_APPROVAL)
    @ResponseBody
    public void deleteApproval(HttpServletRequest req,
                               @RequestParam String artifactId,
                               @RequestParam String stepId) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        signoffsService.deleteApproval(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * Delegating an approval, unlike delegating feedback, takes no groupId.
     */
    @AuditedCall(value = {
            "msgType", "signoff-delegate-approval",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/delegate-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_APPROVAL)
    @ResponseBody
    public Signoff delegateApproval(HttpServletRequest req,
                                    @RequestParam String artifactId,
                                    @RequestParam String stepId,
                                    @RequestParam UserUsersContainer delegatedUser) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Returns the full Signoff, the same as delegateFeedback.
        return signoffsService.delegateApproval(authCtx, SignoffId.build(artifactId, stepId), delegatedUser);
    }

    /**
     * The handler is Nullable, so the service may return no Signoff and the client must cope with
     * an empty result.
     */
    @AuditedCall(value = {
            "msgType", "signoff-update-status",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/update-status", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_UPDATE_STATUS)
    @ResponseBody
    @Nullable
    public Signoff updateStatus(HttpServletRequest req,
                                @RequestParam String artifactId,
                                @RequestParam String stepId,
                                @RequestParam Signoff.SignoffStatus status,
                                @RequestParam(required = false) Set<SignoffUserAndGroupId> usersToSendEmailTo,
                                @RequestParam(required = false) Boolean reloadConfForReset) throws Exception {
        // usersToSendEmailTo and reloadConfForReset are optional. When they are absent they arrive
        // as null, and the boxed Boolean keeps null distinct from an explicit false.
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // status is bound from the request parameter to the SignoffStatus enum; both optional
        // arguments are forwarded, null included.
        return signoffsService.updateStatus(authCtx, SignoffId.build(artifactId, stepId), status, usersToSendEmailTo, reloadConfForReset);
    }

    /**
     * Schedules a reset using the recurrence configuration supplied in the request.
     */
    @AuditedCall(value = {
            "msgType", "signoff-schedule-reset",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
    })
    @RequestMapping(value = "/api/signoffs/schedule-reset", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_SCHEDULE_RESET)
    @ResponseBody
    public Signoff scheduleReset(HttpServletRequest req,
                                 @RequestParam String artifactId,
                                 @RequestParam String stepId,
                                 @RequestParam SignoffRecurrenceConfiguration signoffRecurrenceConfiguration) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The Signoff returned by the service becomes the response body.
        return signoffsService.scheduleReset(authCtx, SignoffId.build(artifactId, stepId), signoffRecurrenceConfiguration);
    }

    /**
     * Returns the ids of the steps of the given artifact that have a signoff configuration.
     */
    @AuditedCall(value = {
            "msgType", "signoff-steps-configurations",
            "artifactId", "${artifactId}",
    })
    @RequestMapping(value = "/api/signoffs/get-steps-configurations", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getStepsWithSignoffConfiguration(HttpServletRequest req,
                                                         @RequestParam String artifactId) throws Exception {
        // This handler works per artifact, not per step, so no SignoffId is built and artifactId
        // goes to the service as a plain string.
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The returned list of step ids is serialized directly as the response body.
        return signoffsService.getStepsWithSignoffConfiguration(authCtx, artifactId);
    }

    /**
     * Only the message type is audited, because the request has no artifact or step id; its scope
     * comes entirely from the search query.
     */
    @AuditedCall(value = {
            "msgType", "signoffs-search-for-user",
    })
    @RequestMapping(value = "/api/signoffs/search-for-user", method = RequestMethod.POST)
    @ResponseBody
    public UISignoffSearchResults searchUserSignoffs(HttpServletRequest req,
                                                     @RequestParam SignoffSearchQuery signoffSearchQuery) throws Exception {
        // The caller's identity still comes from the request, so results are computed for the
        // authenticated user whatever the query holds.
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The query object is passed through unchanged, and the service's UISignoffSearchResults
        // is returned as is.
        return signoffsService.searchUserSignoffs(authCtx, signoffSearchQuery);
    }
}
