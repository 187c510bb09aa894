/*
 * Holds one feedback response given by a user in a feedback group: its status, its comment, and
 * its creation and edit dates. build creates the response with a fresh id from SignoffUtils, based
 * on the ids already used, and stamps creationDate. updateCommentAndStatus later changes the
 * comment and status and stamps editionDate.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.ISignoffVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;
import java.util.Set;

public class SignoffFeedback {
    public enum SignoffFeedbackStatus {
        APPROVED,
        MINOR_ISSUE,
        MAJOR_ISSUE
    }

    public String id;
    public String groupId;
    public String user;
    public SignoffFeedbackStatus status;
    public String creationDate;

    @UINullable
    public String editionDate;
    @UINullable
    public String comment;

    /**
     * Keeps id, groupId, user and creationDate as they are, so only the edit time moves.
     */
    public void updateCommentAndStatus(String comment, SignoffFeedbackStatus status) {
        this.editionDate = DateUtils.now();
        this.comment = comment;
        this.status = status;
    }

    public void accept(ISignoffVisitor visitor) {
        visitor.visit(this);
    }

    public String getId() { return id; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffFeedback that = (SignoffFeedback) o;
        return Objects.equals(id, that.id) && Objects.equals(groupId, that.groupId) && Objects.equals(user, that.user) && status == that.status && Objects.equals(creationDate, that.creationDate) && Objects.equals(editionDate, that.editionDate) && Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, groupId, user, status, creationDate, editionDate, comment);
    }

    /**
     * The caller passes the ids already in use, and the new id comes from
     * SignoffUtils.generateFeedbackId given that set.
     */
    public static SignoffFeedback build(Set<String> usedUUIDs, String groupId, String user, String comment, SignoffFeedbackStatus status) {
        SignoffFeedback feedback = new SignoffFeedback();
        feedback.id = SignoffUtils.generateFeedbackId(usedUUIDs);
        feedback.creationDate = DateUtils.now();
        // editionDate starts null and is set only by updateCommentAndStatus, which marks the
        // response as unedited until then.
        feedback.editionDate = null;
        feedback.groupId = groupId;
        feedback.user = user;
        feedback.comment = comment;
        feedback.status = status;
        return feedback;
    }
}
