/*
 * User-facing operations on sign-offs, all authenticated through AuthCtx. They cover reading
 * sign-offs and their details, creating one for a step, and managing feedback and approval
 * entries. Feedback and approvals can be added, edited, deleted, or delegated to another user's
 * users container. Callers can also change status, schedule recurring resets, and list the steps
 * of a blueprint version that have a sign-off configuration.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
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

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface ISignoffsService {
    Signoff getSignoff(AuthCtx authCtx, SignoffId signoffId) throws IOException, DKUSecurityException;
    List<Signoff> getSignoffs(AuthCtx authCtx, String blueprintVersionId) throws IOException, DKUSecurityException;
    SignoffDetails getSignoffDetails(AuthCtx authCtx, SignoffId signoffId) throws IOException, DKUSecurityException;
    Signoff createSignoff(AuthCtx authCtx, SignoffId signoffId) throws IOException, DKUSecurityException;
    /**
     * Takes an explicit userIdentifier, so the feedback author can differ from the caller in
     * authCtx.
     */
    SignoffFeedback addFeedback(AuthCtx authCtx, SignoffId signoffId, String userIdentifier, UISignoffFeedbackData feedbackData) throws IOException, DKUSecurityException;
    SignoffFeedback editFeedback(AuthCtx authCtx, SignoffId signoffId, String feedbackId, UISignoffFeedbackData feedbackData) throws IOException, DKUSecurityException;
    void deleteFeedback(AuthCtx authCtx, SignoffId signoffId, String feedbackId) throws IOException, DKUSecurityException;
    /**
     * Hands one feedback entry to the given user container and returns the updated sign-off.
     */
    Signoff delegateFeedback(AuthCtx authCtx, SignoffId signoffId, String feedbackId, UserUsersContainer delegate) throws IOException, DKUSecurityException;
    /**
     * Unlike feedback, approvals are not addressed by their own id, so a sign-off has one approval
     * slot per call.
     */
    SignoffApproval addApproval(AuthCtx authCtx, SignoffId signoffId, UISignoffApprovalData approvalData) throws IOException, DKUSecurityException;
    SignoffApproval editApproval(AuthCtx authCtx, SignoffId signoffId, UISignoffApprovalData approvalData) throws IOException, DKUSecurityException;
    void deleteApproval(AuthCtx authCtx, SignoffId signoffId) throws IOException, DKUSecurityException;
    Signoff delegateApproval(AuthCtx authCtx, SignoffId signoffId, UserUsersContainer delegate) throws IOException, DKUSecurityException;
    /**
     * May return null. The user/group set and the force flag are both optional and nullable.
     */
    @Nullable
    Signoff updateStatus(AuthCtx authCtx, SignoffId signoffId, Signoff.SignoffStatus status, @Nullable Set<SignoffUserAndGroupId> userAndGroupIds, @Nullable Boolean force) throws IOException, DKUSecurityException;
    /**
     * Attaches a recurrence configuration to an existing sign-off. This can raise a licence-limit
     * error.
     */
    Signoff scheduleReset(AuthCtx authCtx, SignoffId signoffId, SignoffRecurrenceConfiguration recurrenceConfiguration) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    /**
     * Returns step ids, not configurations, for the given blueprint version id.
     */
    List<String> getStepsWithSignoffConfiguration(AuthCtx authCtx, String blueprintVersionId) throws IOException, DKUSecurityException;
}
