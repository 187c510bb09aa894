/*
 * Stores artifact role assignments, one record per artifact ID, through the DAO, and takes the
 * locks each write needs. Create and save share validateAndSave: it checks that the record's
 * existence matches the operation, locks the record, its artifact and each role it references,
 * writes, and reads the stored record back. Delete takes the same locks before removing the
 * record. ArtifactRoleAssignmentsService does the permission checks and content validation before
 * calling in.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.assignments.IArtifactRoleAssignmentsDAO;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactRoleAssignmentsDataService implements IArtifactRoleAssignmentsDataService {

    @Autowired
    private IArtifactRoleAssignmentsDAO artifactRoleAssignmentsDAO;

    /**
     * Used only to lock the roles named as keys of roleAssignmentsRules.
     */
    @Autowired
    private IRoleDAO roleDAO;

    /**
     * Used only to lock the artifact whose ID the assignments carry.
     */
    @Autowired
    private IArtifactDAO artifactDAO;

    @Override
    @GHMandatoryTransaction
    public ArtifactRoleAssignments getArtifactRoleAssignments(String artifactId) throws IOException {
        return artifactRoleAssignmentsDAO.getMandatory(artifactId);
    }

    @Override
    @GHMandatoryTransaction
    @Nullable
    public ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(String artifactId) throws IOException {
        return artifactRoleAssignmentsDAO.getOrNull(artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public ArtifactRoleAssignments createArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        return validateAndSave(artifactRoleAssignments, true);
    }

    @Override
    @GHMandatoryTransaction
    public ArtifactRoleAssignments saveArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        return validateAndSave(artifactRoleAssignments, false);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteArtifactRoleAssignments(String artifactId) throws IOException {
        // Checking existence first turns a missing record into a ValidationException with a
        // message naming the ID.
        if(!artifactRoleAssignmentsDAO.exists(artifactId)) {
            throw new ValidationException("Artifact role assignments for artifact ID: " + artifactId + " doesn't exist");
        }

        // The stored record is loaded rather than deleted by ID alone, because its role keys are
        // needed to lock the referenced roles.
        ArtifactRoleAssignments artifactRoleAssignments = artifactRoleAssignmentsDAO.getMandatory(artifactId);

        lockArtifactRoleAssignmentsAndRelated(artifactRoleAssignments);

        artifactRoleAssignmentsDAO.delete(artifactId);
    }

    private ArtifactRoleAssignments validateAndSave(ArtifactRoleAssignments artifactRoleAssignments, boolean creation) throws IOException {
        // One comparison covers both cases: the call fails whenever the two sides are equal. For
        // example, creating for an artifact that already has assignments gives true == true and
        // fails with "already exists".
        if(creation == artifactRoleAssignmentsDAO.exists(artifactRoleAssignments.artifactId)) {
            throw new ValidationException("Artifact role assignments for artifact ID: " + artifactRoleAssignments.artifactId + (creation ? " already exists" : " doesn't exist"));
        }

        // Locks are taken after the existence check and before the write, so no write happens
        // without them.
        lockArtifactRoleAssignmentsAndRelated(artifactRoleAssignments);

        if(creation) {
            artifactRoleAssignmentsDAO.create(artifactRoleAssignments);
        } else {
            artifactRoleAssignmentsDAO.save(artifactRoleAssignments);
        }

        // Returns the record as the DAO stored it, read back after the write, rather than the
        // argument passed in.
        return artifactRoleAssignmentsDAO.getMandatory(artifactRoleAssignments.artifactId);
    }

    private void lockArtifactRoleAssignmentsAndRelated(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        // Locks are taken in this order: the assignments record, then the artifact, then each role
        // key in the map's iteration order. An empty rule map locks no roles.
        artifactRoleAssignmentsDAO.lock(artifactRoleAssignments.artifactId);
        artifactDAO.lock(artifactRoleAssignments.artifactId);
        for(String roleId : artifactRoleAssignments.roleAssignmentsRules.keySet()) {
            roleDAO.lock(roleId);
        }
    }
}
