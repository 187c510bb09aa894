/*
 * Models a tree of artifact search filters that is stored as polymorphic JSON, with each nested
 * subclass tagged by its TYPE string. Two visitor families walk the tree. IArtifactFilterVisitor
 * reaches every node, including a typed filter's FieldLogic, and container nodes pass it to their
 * children before visiting themselves. IQueryableArtifactFilterVisitor covers only the twelve
 * queryable kinds and never recurses on its own. Before a search, getQueryableArtifactFilter
 * rewrites a filter into a QueryableArtifactFilter: leaves return themselves, one-child Or and And
 * filters collapse into a copy of that child, and the two non-queryable containers rebuild
 * themselves as Or filters. Negation travels in negateCondition and is combined by XOR whenever a
 * wrapper is removed.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.field_condition_types.NumberConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.TextConditionType;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Pairs each of the fourteen nested concrete filter classes with its TYPE constant, so the tag and
 * the class stay in one-to-one correspondence.
 */
@PolyJSON({
		@Mapping(value = ArtifactFilter.BlueprintsArtifactFilter.class, type = ArtifactFilter.BlueprintsArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.BlueprintVersionsArtifactFilter.class, type = ArtifactFilter.BlueprintVersionsArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.ArtifactsArtifactFilter.class, type = ArtifactFilter.ArtifactsArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.ArtifactNameFilter.class, type = ArtifactFilter.ArtifactNameFilter.TYPE),
		@Mapping(value = ArtifactFilter.ArtifactIdFilter.class, type = ArtifactFilter.ArtifactIdFilter.TYPE),
		@Mapping(value = ArtifactFilter.FieldValueArtifactFilter.class, type = ArtifactFilter.FieldValueArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.TypedFieldValueArtifactFilter.class, type = ArtifactFilter.TypedFieldValueArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.ArchivedStatusArtifactFilter.class, type = ArtifactFilter.ArchivedStatusArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.WorkflowStepArtifactFilter.class, type = ArtifactFilter.WorkflowStepArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.SignoffStatusArtifactFilter.class, type = ArtifactFilter.SignoffStatusArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.OrArtifactFilter.class, type = ArtifactFilter.OrArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.AndArtifactFilter.class, type = ArtifactFilter.AndArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.TypedFieldOrArtifactFilter.class, type = ArtifactFilter.TypedFieldOrArtifactFilter.TYPE),
		@Mapping(value = ArtifactFilter.DkuGovernOrFilter.class, type = ArtifactFilter.DkuGovernOrFilter.TYPE)
})
public abstract class ArtifactFilter {
	// The JSON "type" tag of this filter, for example "and"
	public String getType() {
		return JSON.getType(this);
	}

	// Whole-filter negation, false by default. When a container collapses onto its child, the two
	// flags are XORed. For example, a negated Or around a negated leaf yields an un-negated leaf.
	@UINullable public boolean negateCondition = false;

	// Has no overloads for TypedFieldOrArtifactFilter or DkuGovernOrFilter, so those two must be
	// turned into queryable filters before a visitor of this type can see them.
	public interface IQueryableArtifactFilterVisitor {
		void visit(BlueprintsArtifactFilter blueprintsArtifactFilter);
		void visit(BlueprintVersionsArtifactFilter blueprintVersionsArtifactFilter);
		void visit(ArtifactsArtifactFilter artifactsArtifactFilter);
		void visit(ArtifactNameFilter artifactNameFilter);
		void visit(ArtifactIdFilter artifactIdFilter);
		void visit(FieldValueArtifactFilter fieldValueArtifactFilter);
		void visit(TypedFieldValueArtifactFilter typedFieldValueArtifactFilter);
		void visit(ArchivedStatusArtifactFilter archivedStatusArtifactFilter);
		void visit(WorkflowStepArtifactFilter workflowStepArtifactFilter);
		void visit(SignoffStatusArtifactFilter signoffStatusArtifactFilter);
		void visit(OrArtifactFilter orArtifactFilter);
		void visit(AndArtifactFilter andArtifactFilter);
	}

	// No-op defaults, so an implementer overrides only the kinds it handles.
	public interface IQueryableArtifactFilterVisitorEmptyDefaults extends IQueryableArtifactFilterVisitor {
		@Override
		default void visit(BlueprintsArtifactFilter blueprintsArtifactFilter) {}

		@Override
		default void visit(BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter) {}

		@Override
		default void visit(ArtifactsArtifactFilter artifactsArtifactFilter) {}

		@Override
		default void visit(ArtifactNameFilter artifactNameFilter) {}

		@Override
		default void visit(ArtifactIdFilter artifactIdFilter) {}

		@Override
		default void visit(FieldValueArtifactFilter fieldValueArtifactFilter) {}

		@Override
		default void visit(TypedFieldValueArtifactFilter typedFieldValueArtifactFilter) {}

		@Override
		default void visit(ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {}

		@Override
		default void visit(WorkflowStepArtifactFilter workflowStepArtifactFilter) {}

		@Override
		default void visit(SignoffStatusArtifactFilter signoffStatusArtifactFilter) {}

		@Override
		default void visit(OrArtifactFilter orArtifactFilter) {}

		@Override
		default void visit(AndArtifactFilter andArtifactFilter) {}
	}

	// Also a FieldLogic visitor, which lets TypedFieldValueArtifactFilter pass the same visitor
	// into its fieldLogic. When shouldVisitChildren returns false, the container filters skip
	// their children and visit only themselves.
	public interface IArtifactFilterVisitor extends IQueryableArtifactFilterVisitorEmptyDefaults, FieldLogic.IFieldLogicVisitor {
		default boolean shouldVisitChildren() {
			return true;
		}
		/**
		 * No-op defaults for the two containers that IQueryableArtifactFilterVisitor lacks.
		 */
		default void visit(TypedFieldOrArtifactFilter typedFieldOrArtifactFilter) {}
		default void visit(DkuGovernOrFilter dkuGovernOrFilter) {}
	}

	// Each implementation ends by calling visit on itself. Containers first forward the visitor to
	// their children.
	public abstract void accept(IArtifactFilterVisitor artifactFilterVisitor);
	// Must return a filter that IQueryableArtifactFilterVisitor can dispatch on. This may be the
	// same object or a newly built or copied one.
	public abstract QueryableArtifactFilter getQueryableArtifactFilter();

	// Some ArtifactFilter can be transformed to a oriented graph of QueryableArtifactFilter
	// Before executing the artifacts search query, we make sure that each filter transform himself to something querable by the artifact search indexer
	public static abstract class QueryableArtifactFilter extends ArtifactFilter {
		/**
		 * Every implementation dispatches only on itself. Or and And do not descend here, so a
		 * queryable visitor must walk artifactFilters itself.
		 */
		public abstract void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor);
		/**
		 * Identity for queryable filters. Or and And override it so they can collapse a single
		 * child.
		 */
		public QueryableArtifactFilter getQueryableArtifactFilter() {
			return this;
		}
	}

	// Query on blueprints
	public static class BlueprintsArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "blueprints";

		/**
		 * The list is stored as given by build, without a copy.
		 */
		public List<String> blueprintIds = new ArrayList<>();

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		public static BlueprintsArtifactFilter build(List<String> blueprintIds) {
			BlueprintsArtifactFilter blueprintsArtifactFilter = new BlueprintsArtifactFilter();
			blueprintsArtifactFilter.blueprintIds = blueprintIds;
			return blueprintsArtifactFilter;
		}

		/**
		 * Arrays.asList returns a fixed-size list backed by the array, so later add or remove
		 * calls on blueprintIds throw UnsupportedOperationException.
		 */
		public static BlueprintsArtifactFilter build(String ... blueprintIds) {
			return build(Arrays.asList(blueprintIds));
		}
	}

	// Query on blueprint versions
	public static class BlueprintVersionsArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "blueprintVersions";

		public List<BlueprintVersionId> blueprintVersionIds = new ArrayList<>();

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		public static BlueprintVersionsArtifactFilter build(List<BlueprintVersionId> blueprintVersionIds) {
			BlueprintVersionsArtifactFilter blueprintVersionsArtifactFilter = new BlueprintVersionsArtifactFilter();
			blueprintVersionsArtifactFilter.blueprintVersionIds = blueprintVersionIds;
			return blueprintVersionsArtifactFilter;
		}

		/**
		 * The list is fixed-size in the same way as the blueprint varargs builder.
		 */
		public static BlueprintVersionsArtifactFilter build(BlueprintVersionId ... blueprintVersionIds) {
			return build(Arrays.asList(blueprintVersionIds));
		}
	}

	// Query on ArtifactId field
	public static class ArtifactsArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "artifacts";

		public List<String> artifactIds = new ArrayList<>();

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		/**
		 * Only this overload sets negateCondition. The other two pass false.
		 */
		public static ArtifactsArtifactFilter build(List<String> artifactIds, boolean negateCondition) {
			ArtifactsArtifactFilter artifactsArtifactFilter = new ArtifactsArtifactFilter();
			artifactsArtifactFilter.artifactIds = artifactIds;
			artifactsArtifactFilter.negateCondition = negateCondition;
			return artifactsArtifactFilter;
		}

		public static ArtifactsArtifactFilter build(List<String> artifactIds) {
			return build(artifactIds, false);
		}

		/**
		 * Goes through the list overload with negateCondition false. The list stays fixed-size.
		 */
		public static ArtifactsArtifactFilter build(String ... artifactIds) {
			return build(Arrays.asList(artifactIds));
		}
	}

	// Query on ArtifactName field
	public static class ArtifactNameFilter extends QueryableArtifactFilter {
		public static final String TYPE = "name";

		public TextConditionType conditionType;
		public String condition;
		/**
		 * Matching is case-insensitive unless this is set to true.
		 */
		@UINullable public boolean caseSensitive = false;

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		public static ArtifactNameFilter build(TextConditionType conditionType, String condition, boolean caseSensitive) {
			ArtifactNameFilter artifactNameFilter = new ArtifactNameFilter();
			artifactNameFilter.conditionType = conditionType;
			artifactNameFilter.condition = condition;
			artifactNameFilter.caseSensitive = caseSensitive;
			return artifactNameFilter;
		}
	}

	// Query on the artifact id
	public static class ArtifactIdFilter extends QueryableArtifactFilter {
		public static final String TYPE = "id";

		/**
		 * There is no build method, so the fields are assigned directly.
		 */
		public TextConditionType conditionType;
		public String condition;
		@UINullable public boolean caseSensitive = false;

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}
	}

	// Query on field values
	public static class FieldValueArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "field";

		public ArtifactFilterFieldConditionType conditionType;
		@UINullable public String condition;
		@UINullable public String fieldId;
		@UINullable public boolean caseSensitive = false;
		/**
		 * Defaults to true, while caseSensitive defaults to false.
		 */
		@UINullable public boolean canBeReference = true;
		/**
		 * Kept separate from the inherited negateCondition. build never assigns it, so it stays
		 * false there.
		 */
		@UINullable public boolean negateOperator;

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		/**
		 * Sets negateCondition, not negateOperator.
		 */
		public static FieldValueArtifactFilter build(ArtifactFilterFieldConditionType conditionType, String condition, String fieldId, boolean negateCondition, boolean caseSensitive, boolean canBeReference) {
			FieldValueArtifactFilter fieldValueArtifactFilter = new FieldValueArtifactFilter();
			fieldValueArtifactFilter.conditionType = conditionType;
			fieldValueArtifactFilter.condition = condition;
			fieldValueArtifactFilter.fieldId = fieldId;
			fieldValueArtifactFilter.negateCondition = negateCondition;
			fieldValueArtifactFilter.caseSensitive = caseSensitive;
			fieldValueArtifactFilter.canBeReference = canBeReference;
			return fieldValueArtifactFilter;
		}
	}

	// Query on typed fields
	public static class TypedFieldValueArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "typed-field";

		public String fieldId;
		public FieldLogic fieldLogic;
		/**
		 * Each instance starts with its own NumberFieldLogic using GREATER_OR_EQUAL and 1.0. build
		 * leaves this default in place.
		 */
		@UINullable public FieldLogic.NumberFieldLogic cardinalityCondition = FieldLogic.NumberFieldLogic.build(NumberConditionType.GREATER_OR_EQUAL, 1.0, false);
		@UINullable public boolean negateOperator;

		/**
		 * Needs fieldLogic to be non-null, because it delegates without the null check that accept
		 * performs.
		 */
		public FieldType getFieldType() {
			return fieldLogic.getFieldType();
		}

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			// The FieldLogic is visited before this filter, and a null fieldLogic is skipped.
			// shouldVisitChildren is not consulted here.
			if (fieldLogic != null) {
				fieldLogic.accept(artifactFilterVisitor);
			}
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		/**
		 * Leaves negateOperator false and cardinalityCondition at its default.
		 */
		public static TypedFieldValueArtifactFilter build(String fieldId, FieldLogic fieldLogic) {
			TypedFieldValueArtifactFilter typedFieldValueArtifactFilter = new TypedFieldValueArtifactFilter();
			typedFieldValueArtifactFilter.fieldId = fieldId;
			typedFieldValueArtifactFilter.fieldLogic = fieldLogic;
			return typedFieldValueArtifactFilter;
		}
	}

	// Query on archived status
	public static class ArchivedStatusArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "archived";

		public boolean isArchived;

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		public static ArchivedStatusArtifactFilter build(boolean isArchived) {
			ArchivedStatusArtifactFilter archivedStatusArtifactFilter = new ArchivedStatusArtifactFilter();
			archivedStatusArtifactFilter.isArchived = isArchived;
			return archivedStatusArtifactFilter;
		}
	}

	// Query on workflow step status
	public static class WorkflowStepArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "workflow-step";

		@UINullable public String stepId;
		@UINullable public boolean negateOperator;
		public WorkflowStepCondition status;

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		/**
		 * The boolean sets negateOperator. negateCondition stays false.
		 */
		public static WorkflowStepArtifactFilter build(String stepId, WorkflowStepCondition status, boolean negateOperator) {
			WorkflowStepArtifactFilter workflowStepArtifactFilter = new WorkflowStepArtifactFilter();
			workflowStepArtifactFilter.stepId = stepId;
			workflowStepArtifactFilter.status = status;
			workflowStepArtifactFilter.negateOperator = negateOperator;
			return workflowStepArtifactFilter;
		}
	}

	// Query on signoff status
	public static class SignoffStatusArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "signoff";

		@UINullable public String stepId;
		@UINullable public boolean negateOperator;
		public Signoff.SignoffStatus status;

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		/**
		 * As with workflow steps, the flag goes to negateOperator and not to negateCondition.
		 */
		public static SignoffStatusArtifactFilter build(String stepId, Signoff.SignoffStatus status, boolean negateOperator) {
			SignoffStatusArtifactFilter signoffStatusArtifactFilter = new SignoffStatusArtifactFilter();
			signoffStatusArtifactFilter.stepId = stepId;
			signoffStatusArtifactFilter.status = status;
			signoffStatusArtifactFilter.negateOperator = negateOperator;
			return signoffStatusArtifactFilter;
		}
	}

	// Container filter, match any of the artifact filters
	public static class OrArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "or";

		/**
		 * May hold non-queryable filters. Only the single-child case converts its child. With zero
		 * or two or more children, the list is returned untouched inside this.
		 */
		public List<ArtifactFilter> artifactFilters = new ArrayList<>();

		public QueryableArtifactFilter getQueryableArtifactFilter() {
			// Example: an Or with negate true holds an And with negate false, which holds a leaf
			// with negate true. The And collapses to a copy of the leaf with negate true. The Or
			// then sets true XOR true, which is false, and returns that copy un-negated.
			if (artifactFilters.size() == 1) {
				// The flag is changed on the object returned by JSON.deepCopy, not on the child
				// held in artifactFilters.
				QueryableArtifactFilter singleInnerFilter = JSON.deepCopy(artifactFilters.get(0).getQueryableArtifactFilter());
				singleInnerFilter.negateCondition = this.negateCondition ^ singleInnerFilter.negateCondition;
				return singleInnerFilter;
			}
			return this;
		}

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			// Post-order traversal: each child is visited first, then the container.
			if (artifactFilterVisitor.shouldVisitChildren()) {
				artifactFilters.forEach(artifactFilter -> artifactFilter.accept(artifactFilterVisitor));
			}
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		/**
		 * Arrays.asList wraps the varargs, so the resulting list is fixed-size.
		 */
		public static OrArtifactFilter build(ArtifactFilter ... filters) {
			OrArtifactFilter orArtifactFilter = new OrArtifactFilter();
			orArtifactFilter.artifactFilters = Arrays.asList(filters);
			return orArtifactFilter;
		}
	}

	// Container filter, match all the artifacts filters
	public static class AndArtifactFilter extends QueryableArtifactFilter {
		public static final String TYPE = "and";

		public List<ArtifactFilter> artifactFilters = new ArrayList<>();

		public QueryableArtifactFilter getQueryableArtifactFilter() {
			// Same single-child collapse and XOR rule as in OrArtifactFilter.
			if (artifactFilters.size() == 1) {
				QueryableArtifactFilter singleInnerFilter = JSON.deepCopy(artifactFilters.get(0).getQueryableArtifactFilter());
				singleInnerFilter.negateCondition = this.negateCondition ^ singleInnerFilter.negateCondition;
				return singleInnerFilter;
			}
			return this;
		}

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			// Also post-order, and skipped when shouldVisitChildren is false.
			if (artifactFilterVisitor.shouldVisitChildren()) {
				artifactFilters.forEach(artifactFilter -> artifactFilter.accept(artifactFilterVisitor));
			}
			artifactFilterVisitor.visit(this);
		}

		@Override
		public void accept(IQueryableArtifactFilterVisitor queryableArtifactFilterVisitor) {
			queryableArtifactFilterVisitor.visit(this);
		}

		public static AndArtifactFilter build(ArtifactFilter ... filters) {
			AndArtifactFilter andArtifactFilter = new AndArtifactFilter();
			andArtifactFilter.artifactFilters = Arrays.asList(filters);
			return andArtifactFilter;
		}
	}

	// Container filter, match any of the typed field filters
	public static class TypedFieldOrArtifactFilter extends ArtifactFilter {
		/**
		 * Extends ArtifactFilter rather than QueryableArtifactFilter, so it has no queryable
		 * accept. It must go through getQueryableArtifactFilter first.
		 */
		public static final String TYPE = "typed-field-or";

		public String fieldId;
		@UINullable public TypedFieldValueArtifactFilter textFilter;
		@UINullable public TypedFieldValueArtifactFilter numberFilter;
		@UINullable public TypedFieldValueArtifactFilter categoryFilter;
		@UINullable public TypedFieldValueArtifactFilter dateFilter;
		@UINullable public TypedFieldValueArtifactFilter referenceFilter;
		@UINullable public TypedFieldValueArtifactFilter booleanFilter;
		@UINullable public FieldValueArtifactFilter plaintextFilter;

		/**
		 * Builds a new list on each call, skipping nulls. The order is fixed: text, number,
		 * category, date, reference, boolean, plaintext. Only the plaintext entry is a
		 * FieldValueArtifactFilter.
		 */
		private List<QueryableArtifactFilter> getAllFilters() {
			return Stream.of(textFilter, numberFilter, categoryFilter, dateFilter, referenceFilter, booleanFilter, plaintextFilter).filter(Objects::nonNull).collect(Collectors.toList());
		}

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			if (artifactFilterVisitor.shouldVisitChildren()) {
				getAllFilters().forEach(artifactFilter -> artifactFilter.accept(artifactFilterVisitor));
			}
			artifactFilterVisitor.visit(this);
		}

		public QueryableArtifactFilter getQueryableArtifactFilter() {
			// Example: if only numberFilter is set, the one-child Or collapses to a copy of
			// numberFilter, with its flag XORed against this filter's negateCondition. If none is
			// set, an empty Or is returned.
			OrArtifactFilter resultFilter = OrArtifactFilter.build(getAllFilters().toArray(new QueryableArtifactFilter[0]));
			resultFilter.negateCondition = negateCondition;
			return resultFilter.getQueryableArtifactFilter();
		}
	}

	// Container filter, match the artifact filter or governed by or daltetra artifact
	public static class DkuGovernOrFilter extends ArtifactFilter {
		public static final String TYPE = "dku-govern-or";

		public ArtifactFilter artifactFilter;

		@Override
		public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
			if (artifactFilterVisitor.shouldVisitChildren()) {
				// artifactFilter must be non-null whenever children are visited.
				artifactFilter.accept(artifactFilterVisitor);
			}
			artifactFilterVisitor.visit(this);
		}

		/**
		 * Builds an Or of the wrapped filter and two reference conditions on the fields
		 * daltetra_item and governed_by. The negation is applied to that whole Or.
		 */
		public QueryableArtifactFilter getQueryableArtifactFilter() {
			QueryableArtifactFilter baseFilter = JSON.deepCopy(artifactFilter.getQueryableArtifactFilter());
			// Any negation on the copied base is moved to the outer Or. Example: this filter true
			// and base true give false, so the Or is not negated.
			boolean resultNegateCondition = this.negateCondition ^ baseFilter.negateCondition;
			// Cleared so the negation does not also apply to the base term inside the Or, or to
			// the reference logic built from it.
			baseFilter.negateCondition = false;
			// The same ReferenceFieldLogic instance is shared by both typed filters.
			FieldLogic.ReferenceFieldLogic referenceFieldLogic = FieldLogic.ReferenceFieldLogic.build(baseFilter);
			QueryableArtifactFilter dkuFilter = TypedFieldValueArtifactFilter.build("daltetra_item", referenceFieldLogic);
			QueryableArtifactFilter governFilter = TypedFieldValueArtifactFilter.build("governed_by", referenceFieldLogic);
			// With three children the Or never collapses, so this returns the Or itself.
			QueryableArtifactFilter resultFilter = OrArtifactFilter.build(baseFilter, dkuFilter, governFilter).getQueryableArtifactFilter();
			resultFilter.negateCondition = resultNegateCondition;
			return resultFilter;
		}
	}
}
