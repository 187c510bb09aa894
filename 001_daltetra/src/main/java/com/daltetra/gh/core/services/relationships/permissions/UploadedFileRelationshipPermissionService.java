/*
 * Connects the uploaded-file relationship handler to the shared relationship permission checks.
 * Entity IDs are resolved through that handler before the artifact and field rules run.
 */
package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.services.relationships.handlers.IRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.IUploadedFileRelationshipHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadedFileRelationshipPermissionService extends AbstractRelationshipPermissionService<UploadedFileRelationship> implements IUploadedFileRelationshipPermissionService {

	@Autowired
	private IUploadedFileRelationshipHandler uploadedFileRelationshipHandler;

	/**
	 * Returns the handler the base class uses to turn entity IDs into uploaded-file relationships.
	 */
	@Override
	protected IRelationshipHandler<UploadedFileRelationship> getHandler() {
		return uploadedFileRelationshipHandler;
	}

}
