package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import org.apache.commons.lang3.StringUtils;

public class BlueprintVersionsUtils {
	
	/**
	 * Blank version ids are rejected, not treated as editable.
	 */
	public static boolean blueprintVersionIsNotEditable(BlueprintVersionId blueprintVersionId) {
		// Check blueprint version id
        if (StringUtils.isBlank(blueprintVersionId.versionId)) {
			throw new ValidationException("blueprintVersion.id.versionId is required");
		}
        
        // Only custom versions are editable, unless DSS_DEV is exactly "1".
        return IdentifiersUtils.getSourceFromBlueprintVersionId(blueprintVersionId.versionId) != IdentifiersUtils.ItemSource.CUSTOM &&
               !"1".equals(System.getenv("DSS_DEV")); // Special trick to be able to edit system provided blueprints in dev mode
	}

}
