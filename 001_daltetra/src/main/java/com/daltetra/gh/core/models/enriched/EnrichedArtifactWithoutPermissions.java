/*
 * Joins an artifact with its blueprint, blueprint version, version trace, sign-offs and extra
 * details, and answers workflow questions from that joined view. Sign-off lookups scan the owned
 * sign-off list; the step queries walk the version's step definitions in declared order, reading
 * the artifact's workflow steps and current status step. acceptWithoutSelf lets subclasses push a
 * visitor through the joined entities before visiting themselves.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * {@link Artifact} with most of its entities joined together.
 */
public class EnrichedArtifactWithoutPermissions {

    public Blueprint blueprint;

    public BlueprintVersion blueprintVersion;

    public BlueprintVersionTrace blueprintVersionTrace;

    public Artifact artifact;

    /**
     * Final and owned here: the constructor copies the caller's elements in, so later changes to
     * the caller's list do not show, and callers change this list in place.
     */
    public final List<Signoff> signoffs = new ArrayList<>();

    /**
     * Starts as an empty details object; the full constructor replaces it with whatever is passed,
     * null included.
     */
    public EnrichedArtifactDetails enrichedArtifactDetails = new EnrichedArtifactDetails();

    public EnrichedArtifactWithoutPermissions() {
    }

    public EnrichedArtifactWithoutPermissions(
            Blueprint blueprint, BlueprintVersion blueprintVersion, BlueprintVersionTrace blueprintVersionTrace,
            Artifact artifact, @Nullable List<Signoff> signoffs, EnrichedArtifactDetails enrichedArtifactDetails) {
        this.blueprint = blueprint;
        this.blueprintVersion = blueprintVersion;
        this.blueprintVersionTrace = blueprintVersionTrace;
        this.artifact = artifact;
        // A null argument becomes an empty list, so lookups need no null check on signoffs.
        this.signoffs.addAll(MoreObjects.firstNonNull(signoffs, Collections.emptyList()));
        this.enrichedArtifactDetails = enrichedArtifactDetails;
    }

    /**
     * Visits blueprint, version, trace, artifact, then sign-offs in list order; the first four are
     * not null-checked, so each must be set or this throws NullPointerException.
     */
    protected void acceptWithoutSelf(IEnrichedArtifactVisitor enrichedArtifactVisitor) {
        this.blueprint.accept(enrichedArtifactVisitor);
        this.blueprintVersion.accept(enrichedArtifactVisitor);
        this.blueprintVersionTrace.accept(enrichedArtifactVisitor);
        this.artifact.accept(enrichedArtifactVisitor);
        this.signoffs.forEach(signoff -> signoff.accept(enrichedArtifactVisitor));
    }

    public static EnrichedArtifactWithoutPermissions build(
            Blueprint blueprint, BlueprintVersion blueprintVersion, BlueprintVersionTrace blueprintVersionTrace,
            Artifact artifact, @Nullable List<Signoff> signoffs, EnrichedArtifactDetails enrichedArtifactDetails) {
        return new EnrichedArtifactWithoutPermissions(
                blueprint, blueprintVersion, blueprintVersionTrace, artifact, signoffs, enrichedArtifactDetails);
    }

    /**
     * Returns the first sign-off of the given step, if any.
     */
    public Optional<Signoff> findSignoffByStepId(String stepId) {
        // StringUtils.equals is null-safe, so a null stepId matches sign-offs whose step id is
        // also null.
        return this.signoffs.stream()
                .filter(it -> StringUtils.equals(it.signoffId.stepId, stepId))
                .findFirst();
    }

    public Signoff findMandatorySignoffByStepId(String stepId) throws NotFoundException {
        return this.findSignoffByStepId(stepId)
                .orElseThrow(() -> new NotFoundException("Sign-off for step " + stepId + " does not exist in artifact " + (artifact != null ? artifact.id : "")));
    }

    /**
     * The id of the first step of the workflow definition whose step in the artifact's workflow is
     * ongoing, or null when no step is ongoing.
     */
    @Nullable
    public String getCurrentOngoingWorkflowStepId() {
        // Definition order, not the artifact's workflow, decides which step wins when several are
        // ongoing.
        for (StepDefinition stepDefinition : this.blueprintVersion.workflowDefinition.stepDefinitions) {
            // An artifact with no workflow yields no step for any definition, so the method
            // returns null.
            ArtifactWorkflowStep step = artifact.workflow == null ? null : artifact.workflow.steps.get(stepDefinition.id);
            if (step != null && step.isOngoing()) {
                return stepDefinition.id;
            }
        }
        return null;
    }

    /**
     * Returns, in definition order, steps before the artifact's current step with at least one
     * blocking sign-off. For steps A, B, C with status at C and sign-offs A non-blocking, B
     * non-blocking and B blocking, the map is A false, B true, giving [B]. If the status step
     * matches no definition, every step is checked.
     */
    public List<StepDefinition> pastStepsWithBlockingSignoffs() {
        List<StepDefinition> blockingSteps = new ArrayList<>();
        // With no sign-offs the map and loop are skipped and an empty list is returned.
        if (CollectionUtils.isNotEmpty(signoffs)) {
            // Each step id maps to the OR of isBlocking over its sign-offs; groupingBy throws
            // NullPointerException if any sign-off has a null step id.
            var blockingSignoffPerStep = this.signoffs.stream()
                    .collect(
                            Collectors.groupingBy(
                                    s -> s.signoffId.stepId,
                                    Collectors.reducing(
                                            false,
                                            Signoff::isBlocking,
                                            Boolean::logicalOr
                                    )
                            )
                    );

            for (StepDefinition step : this.blueprintVersion.workflowDefinition.stepDefinitions) {
                // Only steps before the artifact's current step count
                if (StringUtils.equals(this.artifact.status.stepId, step.id)) {
                    break;
                }
                // Steps without any sign-off are absent from the map and default to not blocking.
                if (blockingSignoffPerStep.getOrDefault(step.id, false)) {
                    blockingSteps.add(step);
                }
            }
        }
        return blockingSteps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EnrichedArtifactWithoutPermissions that = (EnrichedArtifactWithoutPermissions) o;
        return Objects.equals(blueprint, that.blueprint)
                && Objects.equals(blueprintVersion, that.blueprintVersion)
                && Objects.equals(blueprintVersionTrace, that.blueprintVersionTrace)
                && Objects.equals(artifact, that.artifact)
                && Objects.equals(signoffs, that.signoffs)
                && Objects.equals(enrichedArtifactDetails, that.enrichedArtifactDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                blueprint, blueprintVersion, blueprintVersionTrace, artifact, signoffs, enrichedArtifactDetails);
    }
}
