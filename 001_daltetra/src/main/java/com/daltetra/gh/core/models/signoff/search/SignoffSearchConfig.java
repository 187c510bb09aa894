/*
 * Holds signoff search filters: an optional status set and an archived-artifacts flag.
 */
package com.daltetra.gh.core.models.signoff.search;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Set;

@UIModel
public class SignoffSearchConfig {

    @UINullable
    public Set<Signoff.SignoffStatus> signoffStatuses;

    /**
     * Primitive, so it is false unless set.
     */
    public boolean includeArchivedArtifacts;

}
