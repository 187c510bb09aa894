/*
 * Carries a signoff approval status and an optional comment for the frontend, with no behavior.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

/**
 * DTO for frontend
 */
@UIModel
public class UISignoffApprovalData {
    public SignoffApproval.SignoffApprovalStatus status;
    /**
     * May be null.
     */
    @UINullable
    public String comment;
}
