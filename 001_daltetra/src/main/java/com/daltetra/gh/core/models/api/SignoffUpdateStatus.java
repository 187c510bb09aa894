/*
 * Carries a requested sign-off status change, with optional users to email and an optional flag
 * about reloading configuration on reset.
 */
package com.daltetra.gh.core.models.api;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffUserAndGroupId;

import java.util.Set;

import javax.annotation.Nullable;

public class SignoffUpdateStatus {
    public Signoff.SignoffStatus targetStatus;

    @Nullable
    public Set<SignoffUserAndGroupId> usersToSendEmailTo;

    @Nullable
    public Boolean reloadConfForReset;
}
