package com.daltetra.gh.core.models.signoff;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The resolved users of a sign-off: each feedback group and the approvers.
 */
@UIModel
public class SignoffDetails {
    public List<SignoffUsersGroupDetails> feedbackGroups = new ArrayList<>();
    public List<SignoffUsersContainerRelation> approvalUsersRelations = new ArrayList<>();

    public SignoffDetails() {
    }
}
