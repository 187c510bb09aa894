/*
 * Holds one sign-off run: its configuration, cycle index, status and the date that status was set,
 * the feedback responses, and an optional approver response. The nested status enum maps approval
 * outcomes to final statuses and tells which actions each status allows. updateStatus keeps
 * statusBeforeAbandoned and statusDate in step with status, and accept walks the configuration and
 * responses before the sign-off itself.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.ISignoffVisitor;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Signoff {

    public enum SignoffStatus {
        NOT_STARTED,
        WAITING_FOR_FEEDBACK,
        WAITING_FOR_APPROVAL,
        APPROVED,
        REJECTED,
        ABANDONED;


        /**
         * Each approval outcome maps to the status of the same name; any other value throws
         * IllegalStateException, and a null argument makes the switch throw NullPointerException.
         */
        public static SignoffStatus from(SignoffApproval.SignoffApprovalStatus approvalStatus) {
            switch (approvalStatus) {
                case APPROVED: return APPROVED;
                case REJECTED: return REJECTED;
                case ABANDONED: return ABANDONED;
                default: throw new IllegalStateException(String.format("Unable to map the approval status '%s' to a sign-off status", approvalStatus));
            }
        }

        /**
         * Only the two waiting states count as running.
         */
        public boolean isRunning() {
            return Sets.newHashSet(WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL).contains(this);
        }

        public boolean acceptsFeedback() {
            return Sets.newHashSet(WAITING_FOR_FEEDBACK).contains(this);
        }

        public boolean acceptsApproval() {
            return Sets.newHashSet(WAITING_FOR_APPROVAL).contains(this);
        }

        public boolean acceptsApprovalEdition() {
            return Sets.newHashSet(APPROVED, REJECTED, ABANDONED).contains(this);
        }

        public boolean acceptsFeedbackDelegation() {
            return Sets.newHashSet(NOT_STARTED, WAITING_FOR_FEEDBACK).contains(this);
        }

        /**
         * Approval delegation stays open until a decision is made; feedback delegation closes once
         * approval is awaited.
         */
        public boolean acceptsApprovalDelegation() {
            return Sets.newHashSet(NOT_STARTED, WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL).contains(this);
        }
    }

    public SignoffId signoffId;
    public int cycleIndex;
    public SignoffConfiguration configuration;
    public SignoffStatus status;
    @UINullable
    public SignoffStatus statusBeforeAbandoned;
    public String statusDate;
    public List<SignoffFeedback> feedbackResponses = new ArrayList<>();
    @UINullable
    public SignoffApproval approverResponse;

    /**
     * The children are visited first and the sign-off last; a null configuration throws
     * NullPointerException.
     */
    public void accept(ISignoffVisitor visitor) {
        configuration.accept(visitor);
        feedbackResponses.forEach(response->response.accept(visitor));
        if (approverResponse != null) {
            approverResponse.accept(visitor);
        }
        visitor.visit(this);
    }

    public SignoffId getSignoffId() {
        return signoffId;
    }

    public void updateStatus(SignoffStatus status) {
        Objects.requireNonNull(status, "Status is required");

        // Setting the current status again does nothing, so statusDate keeps the time of the last
        // real change.
        if (status != this.status) {
            // Moving to ABANDONED saves the prior status, such as WAITING_FOR_APPROVAL; any other
            // change clears it, so through this method it is set only while the sign-off is
            // abandoned.
            if (SignoffStatus.ABANDONED.equals(status)) {
                this.statusBeforeAbandoned = this.status;
            } else {
                this.statusBeforeAbandoned = null;
            }

            this.status = status;
            this.statusDate = DateUtils.now();
        }
    }

    /**
     * Only mandatory configurations block, and they keep blocking in every status but APPROVED,
     * including REJECTED and ABANDONED.
     */
    public boolean isBlocking() {
        return configuration.mandatory && status != SignoffStatus.APPROVED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Signoff signoff = (Signoff) o;
        return cycleIndex == signoff.cycleIndex && Objects.equals(signoffId, signoff.signoffId) && Objects.equals(configuration, signoff.configuration) && status == signoff.status && statusBeforeAbandoned == signoff.statusBeforeAbandoned && Objects.equals(statusDate, signoff.statusDate) && Objects.equals(feedbackResponses, signoff.feedbackResponses) && Objects.equals(approverResponse, signoff.approverResponse);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signoffId, cycleIndex, configuration, status, statusBeforeAbandoned, statusDate, feedbackResponses, approverResponse);
    }
}
