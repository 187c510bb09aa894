/*
 * Maps the database set-returning function artifacts_children_to_autogovern as a QueryDSL relation
 * with a single artifact_id column. asRelationalFunctionCall builds a call of the function for one
 * parent artifact id expression, and the static instance supplies the column path used to read the
 * returned ids.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalFunctionCall;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLExpressions;

/**
 * Relational function returning the child artifacts to autogovern for a given parent artifact.
 */
public class QArtifactsChildrenToAutogovern extends RelationalPathBase<QArtifactsChildrenToAutogovern> {
	
	/**
	 * Used both as the relation name in the constructor and as the function name in
	 * asRelationalFunctionCall, so the two stay consistent.
	 */
	private static final String functionName = "artifacts_children_to_autogovern";

	private static final long serialVersionUID = 8006577604979468753L;
	public static final QArtifactsChildrenToAutogovern artifactsChildrenToAutogovern = new QArtifactsChildrenToAutogovern(functionName);	
	
	public final StringPath artifactId = createString("artifactId");

	public QArtifactsChildrenToAutogovern(String variable) {
		super(QArtifactsChildrenToAutogovern.class, PathMetadataFactory.forVariable(variable), "public", functionName);
		addMetadata();
	}

	public void addMetadata() {
		addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(12).withSize(Integer.MAX_VALUE));
	}
	
	/**
	 * The parent id is passed as an expression, so it can be a bound value or a column from an
	 * enclosing query.
	 */
	public static RelationalFunctionCall<String> asRelationalFunctionCall(Expression<String> parentArtifactId) {
		return SQLExpressions.relationalFunctionCall(String.class, functionName, parentArtifactId);
	}
}
