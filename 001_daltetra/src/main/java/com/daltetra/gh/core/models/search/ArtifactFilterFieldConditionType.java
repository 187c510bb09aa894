package com.daltetra.gh.core.models.search;

/**
 * How a text condition is matched against a field value.
 */
public enum ArtifactFilterFieldConditionType {
	/**
	 * The whole value must match the condition.
	 */
	EQUALS,
	CONTAINS,
	/**
	 * The value must begin with the condition.
	 */
	START_WITH,
	/**
	 * The value must end with the condition.
	 */
	END_WITH,
	/**
	 * The value is absent, null or an empty list.
	 */
	IS_NULL;
}
