/*
 * Describes filters that act on the artifacts during a search. They are stored as polymorphic
 * JSON, with the two subclasses tagged by TYPE. Callers handle them through
 * IArtifactPostFilterVisitor: each accept calls the visit overload for its own class. The
 * interface has no defaults, so every visitor must implement both.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* The post filter are filters that only runs on the artifact when performing search
*/
@PolyJSON({
		@Mapping(value = ArtifactPostFilter.FieldsPermissionsArtifactPostFilter.class, type = ArtifactPostFilter.FieldsPermissionsArtifactPostFilter.TYPE),
		@Mapping(value = ArtifactPostFilter.BackreferenceFillerArtifactPostFilter.class, type = ArtifactPostFilter.BackreferenceFillerArtifactPostFilter.TYPE)
})
public abstract class ArtifactPostFilter {
	public interface IArtifactPostFilterVisitor {
		void visit(FieldsPermissionsArtifactPostFilter fieldsPermissionsArtifactPostFilter);
		void visit(BackreferenceFillerArtifactPostFilter backreferenceFillerArtifactPostFilter);
	}

	public abstract void accept(IArtifactPostFilterVisitor artifactPostFilterVisitor);

	public static class FieldsPermissionsArtifactPostFilter extends ArtifactPostFilter {
		public static final String TYPE = "fields-permissions";

		/**
		 * Maps a field id to its list of permission filters. build replaces this map with the
		 * caller's map without copying it.
		 */
		public Map<String /* fieldId */, List<FieldPermissionArtifactPostFilter>> fieldPermissionArtifactPostFilters = new HashMap<>();

		public static FieldsPermissionsArtifactPostFilter build(Map<String, List<FieldPermissionArtifactPostFilter>> fieldPermissionArtifactPostFilters) {
			FieldsPermissionsArtifactPostFilter fieldsPermissionsArtifactPostFilter = new FieldsPermissionsArtifactPostFilter();
			fieldsPermissionsArtifactPostFilter.fieldPermissionArtifactPostFilters = fieldPermissionArtifactPostFilters;
			return fieldsPermissionsArtifactPostFilter;
		}

		@Override
		public void accept(IArtifactPostFilterVisitor artifactPostFilterVisitor) {
			artifactPostFilterVisitor.visit(this);
		}
	}

	// Carries the backreference field definition together with the blueprint version it belongs
	// to.
	public static class BackreferenceFillerArtifactPostFilter extends ArtifactPostFilter {
		public static final String TYPE = "backreference-filler";

		public BackreferenceFieldDefinition backreferenceFieldDefinition;
		public BlueprintVersionId blueprintVersionId;

		public static BackreferenceFillerArtifactPostFilter build(BackreferenceFieldDefinition backReferenceFieldDefinition, BlueprintVersionId blueprintVersionId) {
			BackreferenceFillerArtifactPostFilter backreferenceFillerArtifactPostFilter = new BackreferenceFillerArtifactPostFilter();
			backreferenceFillerArtifactPostFilter.backreferenceFieldDefinition = backReferenceFieldDefinition;
			backreferenceFillerArtifactPostFilter.blueprintVersionId = blueprintVersionId;
			return backreferenceFillerArtifactPostFilter;
		}

		/**
		 * Dispatches only on itself, matching the other post filter.
		 */
		@Override
		public void accept(IArtifactPostFilterVisitor artifactPostFilterVisitor) {
			artifactPostFilterVisitor.visit(this);
		}
	}
}
