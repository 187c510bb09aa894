/*
 * Records one approver's decision along with its creation date, an optional edit date and a
 * comment. build stamps the creation date and leaves editionDate null, and later edits go through
 * updateCommentAndStatus, which stamps editionDate. Equality compares every field.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.ISignoffVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

public class SignoffApproval {
    public enum SignoffApprovalStatus {
        APPROVED,
        REJECTED,
        ABANDONED
    }

    public String user;
    public SignoffApprovalStatus status;
    public String creationDate;

    @UINullable
    public String editionDate;
    @UINullable
    public String comment;

    /**
     * Replaces comment and status together and leaves user and creationDate untouched, so the time
     * of the first decision is kept.
     */
    public void updateCommentAndStatus(String comment, SignoffApprovalStatus status) {
        this.editionDate = DateUtils.now();
        this.comment = comment;
        this.status = status;
    }

    public void accept(ISignoffVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffApproval that = (SignoffApproval) o;
        return Objects.equals(user, that.user) && status == that.status && Objects.equals(creationDate, that.creationDate) && Objects.equals(editionDate, that.editionDate) && Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, status, creationDate, editionDate, comment);
    }

    /**
     * editionDate stays null until the first edit, which tells an untouched decision apart from an
     * edited one.
     */
    public static SignoffApproval build(String user, String comment, SignoffApprovalStatus status) {
        SignoffApproval approval = new SignoffApproval();
        approval.creationDate = DateUtils.now();
        approval.editionDate = null;
        approval.user = user;
        approval.comment = comment;
        approval.status = status;
        return approval;
    }
}
