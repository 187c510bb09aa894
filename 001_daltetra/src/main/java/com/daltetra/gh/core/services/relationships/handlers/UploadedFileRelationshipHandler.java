/*
 * Spring service for uploaded-file relationships. Storage calls go through the inherited methods
 * to the injected uploaded-file relationship DAO. Validation consists of the shared uniqueness
 * check.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileRelationshipDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadedFileRelationshipHandler extends AbstractRelationshipHandler<UploadedFileRelationship> implements IUploadedFileRelationshipHandler {

    @Autowired
    private IUploadedFileRelationshipDAO uploadedFileRelationshipDAO;

    @Override
    public Class<UploadedFileRelationship> getRelationshipClazz() {
        return UploadedFileRelationship.class;
    }

    @Override
    protected IUploadedFileRelationshipDAO getDAO() {
        return this.uploadedFileRelationshipDAO;
    }

    /**
     * Ignores the context and rejects the batch if any uploaded-file id is already stored for a
     * different artifact.
     */
    @Override
    @GHMandatoryTransaction
    public void validateRelationships(List<UploadedFileRelationship> relationships, RelationshipValidationContext validationContext) throws IOException {
        validateUniqueRelationships(relationships);
    }
}
