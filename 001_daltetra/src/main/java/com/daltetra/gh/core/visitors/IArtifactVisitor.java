/*
 * Empty-default hooks for an artifact, its status and its attachments, plus the field value hooks
 * inherited from IFieldValueVisitor.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactStatus;
import com.daltetra.gh.core.models.artifacts.Attachments;

@SuppressWarnings("unused")
public interface IArtifactVisitor extends IFieldValueVisitor {
    default void visit(Artifact artifact) {
    }

    default void visit(ArtifactStatus artifactStatus) {
    }

    default void visit(Attachments attachments) {
    }
}
