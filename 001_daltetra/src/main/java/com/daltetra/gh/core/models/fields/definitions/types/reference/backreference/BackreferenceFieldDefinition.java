/*
 * Defines a computed reference field whose value holds links to fields elsewhere, each link a
 * FieldReference naming a blueprintId and a fieldId. Visitors reach it through accept, and
 * equality covers the inherited state plus the whole link list.
 */
package com.daltetra.gh.core.models.fields.definitions.types.reference.backreference;

import com.daltetra.gh.core.models.fields.definitions.types.reference.ComputedReferenceFieldDefinition;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BackreferenceFieldDefinition extends ComputedReferenceFieldDefinition {
	/**
	 * Starts empty rather than null, so callers can append directly; order matters for equals.
	 */
	public List<FieldReference> references = new ArrayList<>();

	@Override
	public void accept(IFieldDefinitionVisitor visitor, String fieldId) {
		// Double dispatch: the visitor overload for this exact type runs, receiving the caller's
		// fieldId unchanged.
		visitor.visit(this, fieldId);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		BackreferenceFieldDefinition that = (BackreferenceFieldDefinition) o;
		// List equality is order-sensitive, so [a, b] and [b, a] differ.
		return Objects.equals(references, that.references);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), references);
	}

	/**
	 * Value pair; two references are equal when both ids match, nulls included.
	 */
	public static class FieldReference {
		public String blueprintId;
		public String fieldId;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FieldReference that = (FieldReference) o;
			return Objects.equals(blueprintId, that.blueprintId) &&
					Objects.equals(fieldId, that.fieldId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(blueprintId, fieldId);
		}
	}
}
