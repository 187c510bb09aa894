/*
 * Artifact role assignments are stored through the generic item DAO, keyed by String, and read
 * back as the same type.
 */
package com.daltetra.gh.core.storage.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IArtifactRoleAssignmentsDAO
        extends IItemBasedDAO<String, ArtifactRoleAssignments, ArtifactRoleAssignments> {

}
