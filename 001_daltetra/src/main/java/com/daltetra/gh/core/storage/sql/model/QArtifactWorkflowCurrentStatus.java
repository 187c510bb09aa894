/*
 * Describes, as a QueryDSL relational path, a derived per-artifact row holding a workflow status
 * code, a progress value and step counts, all computed from the JSON workflow steps stored on each
 * artifact. The nested QArtifactWorkflowStepsCount builds a query that counts visible, invisible,
 * not-started, finished and skipped steps and derives a progress index from blueprint step
 * indices. The outer query reads those counts through a WITH clause and maps them through an
 * ordered CASE to one of the four status constants. The resulting subquery is built once, when the
 * class initializes, and is exposed as a static field.
 */
package com.daltetra.gh.core.storage.sql.model;

import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.coalesceTo;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonArrayElementsText;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonArrayLength;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonObjectDefaultEmpty;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonPathQueryArray;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.nullIfJsonbEmptyArray;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.unsafeInQueryConstant;
import static com.querydsl.core.types.dsl.Expressions.nullExpression;

import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep.StepStatus;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.SimpleTemplate;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class QArtifactWorkflowCurrentStatus extends RelationalPathBase<QArtifactWorkflowCurrentStatus> {
	
	/**
	 * Used as the relation name passed to the superclass, so outer queries reference the derived
	 * rows under this name.
	 */
	private static final String queryName = "artifact_workflow_current_status";

	/**
	 * Status codes emitted by the CASE in getArtifactWorkflowCurrentStatusQuery; no other value is
	 * produced apart from SQL NULL when no branch matches.
	 */
	public static final int NO_WORKFLOW_STATUS = 0;
	public static final int NOT_STARTED_STATUS = 1;
	public static final int ONGOING_STATUS = 2;
	public static final int FINISHED_STATUS = 3;

	private static final long serialVersionUID = -3450490643755430116L;
	/**
	 * Must stay declared before artifactWorkflowCurrentStatusQuery, because static initializers
	 * run in textual order and that field calls a method on this instance.
	 */
	private static final QArtifactWorkflowCurrentStatus artifactWorkflowCurrentStatus = new QArtifactWorkflowCurrentStatus("artifact_workflow_current_status");	
	public static final QArtifactWorkflowCurrentStatus artifactWorkflowCurrentStatusAlias = artifactWorkflowCurrentStatus;	
	/**
	 * Built once at class initialization; its select aliases each expression with this class's
	 * column names, so outer queries can read it through artifactWorkflowCurrentStatusAlias paths.
	 */
	@SuppressWarnings("unused")
	public static final SubQueryExpression<?> artifactWorkflowCurrentStatusQuery = artifactWorkflowCurrentStatus.getArtifactWorkflowCurrentStatusQuery();
	
	public final StringPath artifactId = createString("artifactId");
	public final NumberPath<Integer> workflowStatus = createNumber("workflowStatus", Integer.class);
	/**
	 * Double rather than integer because a progress value can sit halfway between step indices,
	 * such as 2.5.
	 */
	public final NumberPath<Double> workflowProgress = createNumber("workflowProgress", Double.class);
	public final NumberPath<Integer> nbSteps = createNumber("nbSteps", Integer.class);
	public final NumberPath<Integer> nbVisibleSteps = createNumber("nbVisibleSteps", Integer.class);

	public QArtifactWorkflowCurrentStatus(String variable) {
		super(QArtifactWorkflowCurrentStatus.class, PathMetadataFactory.forVariable(variable), "public", queryName);
		addMetadata();
	}

	/**
	 * The index counter makes the column order follow the order of the expressions in the query's
	 * select, starting at 1.
	 */
	public void addMetadata() {
		int index = 1;
		addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(index++).ofType(12).withSize(Integer.MAX_VALUE));
		addMetadata(workflowStatus, ColumnMetadata.named("workflow_status").withIndex(index++).ofType(-5).withSize(1));
		addMetadata(workflowProgress, ColumnMetadata.named("workflow_progress").withIndex(index++).ofType(8).withSize(19));
		addMetadata(nbSteps, ColumnMetadata.named("nb_steps").withIndex(index++).ofType(-5).withSize(19));
		addMetadata(nbVisibleSteps, ColumnMetadata.named("nb_visible_steps").withIndex(index++).ofType(-5).withSize(19));
	}
	
	/**
	 * For internal construction logic only.
	 * If you do want a SubQuery, please use the simple {@link QArtifactWorkflowCurrentStatus#artifactWorkflowCurrentStatusQuery}
	 */
	private SQLQuery<Tuple> getArtifactWorkflowCurrentStatusQuery() {
		
		// Conditions
		BooleanExpression noVisibleStep = QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbVisibleSteps.eq(unsafeInQueryConstant(0));
		// Also true when there are no visible steps (0 = 0), which is why noVisibleStep is tested
		// before it in the CASE.
		BooleanExpression allVisibleStepsAreNotStarted = QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbNotStartedVisibleSteps
				.eq(QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbVisibleSteps);
		// Example: 4 visible steps with 3 finished and 1 skipped gives 3 + 1 = 4, so the workflow
		// counts as finished.
		BooleanExpression allVisibleStepsAreFinishedOrSkipped = QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbFinishedVisibleSteps
				.add(QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbSkippedVisibleSteps)
				.eq(QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbVisibleSteps);
		// Non-null only when a step index was found for an ongoing visible step or, failing that,
		// for a finished one.
		BooleanExpression hasOngoingOrLastFinishedStepIndex = QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.workflowProgress
				.isNotNull();
	
		// Expressions when conditions are met - Column expressions
		SimpleExpression<Integer> workflowStatusColumnExpression = Expressions.cases()
				.when(noVisibleStep).then(unsafeInQueryConstant(NO_WORKFLOW_STATUS))
				.when(allVisibleStepsAreNotStarted).then(unsafeInQueryConstant(NOT_STARTED_STATUS))
				.when(allVisibleStepsAreFinishedOrSkipped).then(unsafeInQueryConstant(FINISHED_STATUS))
				.when(hasOngoingOrLastFinishedStepIndex).then(unsafeInQueryConstant(ONGOING_STATUS))
				.otherwise(nullExpression(Integer.class));
		
		// A finished workflow reports NULL progress; every other case passes through the progress
		// from the counts query.
		SimpleExpression<Double> ongoingStepIndexColumnExpression = Expressions.cases()
				.when(allVisibleStepsAreFinishedOrSkipped).then(nullExpression(Double.class))
				.otherwise(QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.workflowProgress);
		
		// Query
		SQLQuery<Tuple> query = SQLExpressions.select(
						QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.artifactId.as(ColumnMetadata.getName(artifactId)),
						workflowStatusColumnExpression.as(ColumnMetadata.getName(workflowStatus)),
						ongoingStepIndexColumnExpression.as(ColumnMetadata.getName(workflowProgress)),
						QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbVisibleSteps
								.add(QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbInvisibleSteps).as(ColumnMetadata.getName(nbSteps)),
						QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.nbVisibleSteps.as(ColumnMetadata.getName(nbVisibleSteps))
						)
				.with(QArtifactWorkflowStepsCount.artifactWorkflowStepsCount, QArtifactWorkflowStepsCount.artifactWorkflowStepsCount.getArtifactWorkflowStepsCountQuery())
				.from(QArtifactWorkflowStepsCount.artifactWorkflowStepsCount);
		
		// nbSteps is the sum of visible and invisible counts, and the counts query is attached as
		// a named WITH clause, so the FROM reads that derived relation rather than a stored table.
		return query;
	}
	
	/**
	 * Per-artifact step counts and progress, derived from each artifact's JSON; used only as the
	 * WITH clause of the outer query.
	 */
	protected static class QArtifactWorkflowStepsCount extends RelationalPathBase<QArtifactWorkflowStepsCount> {

		private static final String queryName = "artifacts_workflow_steps_count";

		private static final long serialVersionUID = 8176183737481667867L;
		/**
		 * Shared by the outer class both as the WITH alias and as the source of the column paths
		 * its conditions read.
		 */
		public static final QArtifactWorkflowStepsCount artifactWorkflowStepsCount = new QArtifactWorkflowStepsCount(queryName);
		
		public final StringPath artifactId = createString("artifactId");
		/**
		 * Highest blueprint step index among ongoing visible steps; when there are none, the
		 * highest index among finished visible steps plus 0.5. Example: finished steps at indices
		 * 1 and 2 with nothing ongoing give 2.5, and an ongoing step at index 3 gives 3.0.
		 */
		public final NumberPath<Double> workflowProgress = createNumber("workflowProgress", Double.class);
		public final NumberPath<Integer> nbInvisibleSteps = createNumber("nbInvisibleSteps", Integer.class);
		public final NumberPath<Integer> nbVisibleSteps = createNumber("nbVisibleSteps", Integer.class);
		public final NumberPath<Integer> nbNotStartedVisibleSteps = createNumber("nbNotStartedVisibleSteps", Integer.class);
		public final NumberPath<Integer> nbFinishedVisibleSteps = createNumber("nbFinishedVisibleSteps", Integer.class);
		public final NumberPath<Integer> nbSkippedVisibleSteps = createNumber("nbSkippedVisibleSteps", Integer.class);
		
		public QArtifactWorkflowStepsCount(String variable) {
			super(QArtifactWorkflowStepsCount.class, PathMetadataFactory.forVariable(variable), "public", queryName);
			addMetadata();
		}
		
		public void addMetadata() {
			int index = 1;
			addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(index++).ofType(12).withSize(Integer.MAX_VALUE));
			addMetadata(workflowProgress, ColumnMetadata.named("workflow_progress").withIndex(index++).ofType(8).withSize(19));
			addMetadata(nbInvisibleSteps, ColumnMetadata.named("nb_invisible_steps").withIndex(index++).ofType(-5).withSize(19));
			addMetadata(nbVisibleSteps, ColumnMetadata.named("nb_visible_steps").withIndex(index++).ofType(-5).withSize(19));
			addMetadata(nbNotStartedVisibleSteps, ColumnMetadata.named("nb_not_started_visible_steps").withIndex(index++).ofType(-5).withSize(19));
			addMetadata(nbFinishedVisibleSteps, ColumnMetadata.named("nb_finished_visible_steps").withIndex(index++).ofType(-5).withSize(19));
			addMetadata(nbSkippedVisibleSteps, ColumnMetadata.named("nb_skipped_visible_steps").withIndex(index++).ofType(-5).withSize(19));
		}
		
		/**
		 * Selects one row per artifact: five JSON array lengths, one for each visibility/status
		 * filter, plus a correlated scalar subquery for the progress value.
		 */
		public SQLQuery<Tuple> getArtifactWorkflowStepsCountQuery() {
			
			//Column expressions
			SimpleExpression<Double> workflowProgressColumnCaseExpression = Expressions.cases()
					.when(jsonArrayLength(getArtifactWorkflowStepWithStateExpression(true, StepStatus.ONGOING)).eq(unsafeInQueryConstant(0)))
						.then(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.stepIndex
								.max().castToNum(Double.class).add(unsafeInQueryConstant(0.5)))
					.otherwise(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.stepIndex
								.max().castToNum(Double.class));
				
			// Correlated on the artifact's blueprint id and version id. It keeps only the step ids
			// taken from the "$.key" of the matched steps. The ongoing-step keys are used, and the
			// finished-step keys take their place when the first expression comes out null. With
			// no matching step, max() is NULL and so is the progress.
			SQLQuery<Double> workflowProgressColumnExpression = SQLExpressions
					.select(workflowProgressColumnCaseExpression)
					.from(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices)
					.where(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.blueprintVersionBlueprintId.eq(QArtifacts.artifacts.artifactBlueprintId),
							QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.blueprintVersionVersionId.eq(QArtifacts.artifacts.artifactVersionId),
							QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.stepId
								.in(SQLExpressions.select(
										jsonArrayElementsText(jsonPathQueryArray(
												coalesceTo(
														nullIfJsonbEmptyArray(getArtifactWorkflowStepWithStateExpression(true, StepStatus.ONGOING)),
														getArtifactWorkflowStepWithStateExpression(true, StepStatus.FINISHED)
												), "$.key")))));
			
			// Query
			return SQLExpressions
					.select(
							QArtifacts.artifacts.artifactId.as(ColumnMetadata.getName(artifactId)),
							workflowProgressColumnExpression.as(ColumnMetadata.getName(workflowProgress)),
							jsonArrayLength(getArtifactWorkflowStepWithStateExpression(false, null)).as(ColumnMetadata.getName(nbInvisibleSteps)),
							jsonArrayLength(getArtifactWorkflowStepWithStateExpression(true, null)).as(ColumnMetadata.getName(nbVisibleSteps)),
							jsonArrayLength(getArtifactWorkflowStepWithStateExpression(true, StepStatus.NOT_STARTED)).as(ColumnMetadata.getName(nbNotStartedVisibleSteps)),
							jsonArrayLength(getArtifactWorkflowStepWithStateExpression(true, StepStatus.FINISHED)).as(ColumnMetadata.getName(nbFinishedVisibleSteps)),
							jsonArrayLength(getArtifactWorkflowStepWithStateExpression(true, StepStatus.SKIPPED)).as(ColumnMetadata.getName(nbSkippedVisibleSteps))
							)
					.from(QArtifacts.artifacts);
		}
		
		/**
		 * @return steps with the given visibility that are in a given status when stepStatus is not null, or all such steps if null
		 */
		private SimpleExpression getArtifactWorkflowStepWithStateExpression(boolean visible, @Nullable StepStatus stepStatus) {
			// Steps live under workflow.steps in the artifact JSON as an object keyed by step id.
			SimpleTemplate<Object> stepsPath = jsonObjectDefaultEmpty(QArtifacts.artifacts.artifactJson, "workflow", "steps");
			
			String visibleCondition = "@.value.visible == " + visible;
			// The enum's toString() is quoted into the filter, so the JSON status strings must
			// match it exactly.
			String stepCondition = stepStatus != null 
					? String.format("@.value.status == \"%s\"", stepStatus)
					: null;
					
			// The joined string always starts with the visibility test, and the status test is
			// appended only when a status was given. Example: (true, FINISHED) gives
			// `@.value.visible == true && @.value.status == "FINISHED"`.
			String conditions = Stream.of(visibleCondition, stepCondition)
					.filter(Objects::nonNull)
					.collect(Collectors.joining(" && "));
			
			// keyvalue() turns the steps object into {key, value} pairs, so filters test @.value
			// and callers can pull step ids back out through "$.key".
			String jsonPath = "$.keyvalue()[*] ? (" + conditions + ")";
			return jsonPathQueryArray(stepsPath, jsonPath);
		}
	}
}
