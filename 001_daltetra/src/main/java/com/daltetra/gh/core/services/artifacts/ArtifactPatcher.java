/*
 * Normalizes stored JSON field values of one enriched artifact in place. When the artifact accepts
 * this visitor, a stored JSON field definition leads to the matching entry of artifact.fields
 * being handed to an anonymous field visitor, which rewrites that value map's "value" entry.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.types.json.StoredJsonFieldDefinition;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;
import com.google.gson.JsonElement;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ArtifactPatcher implements IEnrichedArtifactVisitor {

	private final EnrichedArtifact enrichedArtifact;

	public ArtifactPatcher(EnrichedArtifact enrichedArtifact) {
		this.enrichedArtifact = enrichedArtifact;
	}

	@Override
	public void visit(StoredJsonFieldDefinition fieldDefinition, String fieldId) {
		Object fieldValue = this.enrichedArtifact.artifact.fields.get(fieldId);
		new FieldPatcher() {
			@Override
			public void visit(Map<String,Object> fieldValue) {
				// The entry must be a String or null. Null, empty and whitespace-only strings all
				// count as blank, so each becomes the empty string.
				String jsonValue = (String) fieldValue.get("value");
				if (StringUtils.isNotBlank(jsonValue)) {
					// Validate JSON and rewrite it in normalized form
					String cleanedJsonValue = JSON.json(JSON.parse(jsonValue, JsonElement.class));
					fieldValue.put("value", cleanedJsonValue);
				} else {
					// Replace blank value with empty string
					fieldValue.put("value", "");
				}
			}
		}.visit(fieldValue);
	}

	/**
	 * Declares no members of its own. It only gives the anonymous subclass above a concrete base
	 * on which to override visit(Map).
	 */
	private static class FieldPatcher implements IFieldAndListValueVisitor{}
}
