/*
 * Carries a signoff feedback status and an optional comment for the frontend, with no behavior.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

/**
 * DTO for frontend
 */
@UIModel
public class UISignoffFeedbackData {
    public SignoffFeedback.SignoffFeedbackStatus status;
    /**
     * May be null.
     */
    @UINullable
    public String comment;
}
