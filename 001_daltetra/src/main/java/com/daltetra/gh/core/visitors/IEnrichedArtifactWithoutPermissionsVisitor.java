/*
 * Groups the blueprint, blueprint version, version trace, artifact and signoff hooks into one
 * visitor type that has no hooks of its own.
 */
package com.daltetra.gh.core.visitors;

@SuppressWarnings("unused")
public interface IEnrichedArtifactWithoutPermissionsVisitor extends IBlueprintVisitor, IBlueprintVersionVisitor, IBlueprintVersionTraceVisitor, IArtifactVisitor, ISignoffVisitor {
}
