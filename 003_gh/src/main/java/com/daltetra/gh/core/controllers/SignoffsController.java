/*
 * Handles the sign-off workflow on an artifact's steps: reading details, creating a sign-off,
 * managing and delegating feedback and approvals, changing status and scheduling resets. Every
 * handler follows the same order: it resolves the caller inside a read transaction, closes that
 * transaction, then calls the sign-off service with the AuthCtx. All handlers except the steps
 * query combine artifactId and stepId into a SignoffId before the service call. Every handler that
 * changes data carries a @GovernAction type, while the two reads do not.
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
import com.daltetra.gh.core.models.ui.UISignoffApprovalData;
import com.daltetra.gh.core.models.ui.UISignoffFeedbackData;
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

@Controller
public class SignoffsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ISignoffsService signoffsService;

    @AuditedCall({"msgType", "signoff-get-details", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/get-details", method = RequestMethod.GET)
    @ResponseBody
    public SignoffDetails getSignoffDetails(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            // The transaction exists only for the user lookup and is closed by try-with-resources
            // before the service runs. Every handler below repeats this pattern.
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.getSignoffDetails(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * The only inputs are the two ids. The service receives just the SignoffId and the caller, and
     * returns the resulting Signoff.
     */
    @AuditedCall({"msgType", "signoff-create", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/create", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_CREATE)
    @ResponseBody
    public Signoff createSignoff(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.createSignoff(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * Feedback is added for the group named by groupId, with its content bound into
     * UISignoffFeedbackData. groupId reaches the service but not the audit entry, which records
     * only artifactId and stepId.
     */
    @AuditedCall({"msgType", "signoff-add-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/add-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_FEEDBACK)
    @ResponseBody
    public SignoffFeedback addFeedback(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam String groupId, @RequestParam UISignoffFeedbackData feedback) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.addFeedback(authCtx, SignoffId.build(artifactId, stepId), groupId, feedback);
    }

    /**
     * Picks one feedback entry by feedbackId within the SignoffId and returns the service's
     * SignoffFeedback. Unlike addFeedback, the audit entry includes feedbackId.
     */
    @AuditedCall({"msgType", "signoff-edit-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}", "feedbackId", "${feedbackId}"})
    @RequestMapping(value = "/api/signoffs/edit-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_EDIT_FEEDBACK)
    @ResponseBody
    public SignoffFeedback editFeedback(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam String feedbackId, @RequestParam UISignoffFeedbackData feedback) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.editFeedback(authCtx, SignoffId.build(artifactId, stepId), feedbackId, feedback);
    }

    /**
     * Mapped to HTTP DELETE but still reads its ids from request parameters. It returns nothing,
     * so success shows only as a response with no error.
     */
    @AuditedCall({"msgType", "signoff-delete-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}", "feedbackId", "${feedbackId}"})
    @RequestMapping(value = "/api/signoffs/delete-feedback", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_DELETE_FEEDBACK)
    @ResponseBody
    public void deleteFeedback(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam String feedbackId) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        signoffsService.deleteFeedback(authCtx, SignoffId.build(artifactId, stepId), feedbackId);
    }

    /**
     * Hands a group's feedback to the user in delegatedUser. It returns the whole Signoff from the
     * service rather than a single feedback entry.
     */
    @AuditedCall({"msgType", "signoff-delegate-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/delegate-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_FEEDBACK)
    @ResponseBody
    public Signoff delegateFeedback(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam String groupId, @RequestParam UserUsersContainer delegatedUser) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.delegateFeedback(authCtx, SignoffId.build(artifactId, stepId), groupId, delegatedUser);
    }

    /**
     * Approvals carry neither a groupId nor an approval id. Adding, editing, deleting and
     * delegating an approval all address it through the SignoffId alone.
     */
    @AuditedCall({"msgType", "signoff-add-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/add-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_APPROVAL)
    @ResponseBody
    public SignoffApproval addApproval(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam UISignoffApprovalData approval) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.addApproval(authCtx, SignoffId.build(artifactId, stepId), approval);
    }

    @AuditedCall({"msgType", "signoff-edit-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/edit-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_EDIT_APPROVAL)
    @ResponseBody
    public SignoffApproval editApproval(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam UISignoffApprovalData approval) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.editApproval(authCtx, SignoffId.build(artifactId, stepId), approval);
    }

    /**
     * Like deleteFeedback, it uses DELETE with request parameters and returns nothing.
     */
    @AuditedCall({"msgType", "signoff-delete-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/delete-approval", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_DELETE_APPROVAL)
    @ResponseBody
    public void deleteApproval(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        signoffsService.deleteApproval(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * Mirrors delegateFeedback but without a groupId, and returns the service's Signoff.
     */
    @AuditedCall({"msgType", "signoff-delegate-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/delegate-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_APPROVAL)
    @ResponseBody
    public Signoff delegateApproval(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam UserUsersContainer delegatedUser) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.delegateApproval(authCtx, SignoffId.build(artifactId, stepId), delegatedUser);
    }

    @AuditedCall({"msgType", "signoff-update-status", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/update-status", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_UPDATE_STATUS)
    @ResponseBody
    @Nullable
    public Signoff updateStatus(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam Signoff.SignoffStatus status, @RequestParam(required = false) Set<SignoffUserAndGroupId> usersToSendEmailTo, @RequestParam(required = false) Boolean reloadConfForReset) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.updateStatus(authCtx, SignoffId.build(artifactId, stepId), status, usersToSendEmailTo, reloadConfForReset);
    }

    /**
     * Passes the SignoffRecurrenceConfiguration bound from the request to the service together
     * with the SignoffId, and returns the service's Signoff.
     */
    @AuditedCall({"msgType", "signoff-schedule-reset", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/schedule-reset", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_SCHEDULE_RESET)
    @ResponseBody
    public Signoff scheduleReset(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String stepId, @RequestParam SignoffRecurrenceConfiguration signoffRecurrenceConfiguration) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.scheduleReset(authCtx, SignoffId.build(artifactId, stepId), signoffRecurrenceConfiguration);
    }

    /**
     * The only handler that works from artifactId alone, with no step and no SignoffId. It returns
     * the service's list of strings unchanged.
     */
    @AuditedCall({"msgType", "signoff-steps-configurations", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/signoffs/get-steps-configurations", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getStepsWithSignoffConfiguration(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return signoffsService.getStepsWithSignoffConfiguration(authCtx, artifactId);
    }

}
