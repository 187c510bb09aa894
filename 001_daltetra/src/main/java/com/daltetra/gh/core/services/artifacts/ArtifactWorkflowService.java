package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflow;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilterArtifactVisitor;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactWorkflowService implements IArtifactWorkflowService {

    @VisibleForTesting
    protected static Logger logger = Logger.getLogger("gh.services.artifact.workflow");

    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Get the list of visible workflow step definitions that have a blocking signoff.
     * @param enrichedArtifact to retrieve workflow from
     * @return a list of visible step definitions with a blocking signoff
     */
    @Override
    public List<StepDefinition> visibleStepsWithBlockingSignoffs(EnrichedArtifactWithoutPermissions enrichedArtifact) {
        // Only visible steps count, and a step needs at least one blocking signoff whose stepId
        // matches. Steps keep the definition order.
        Set<String> visibleStepIds = computeVisibleArtifactWorkflowStepIds(enrichedArtifact);
        return enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions
            .stream()
            .filter(stepDefinition ->
                visibleStepIds.contains(stepDefinition.id) && enrichedArtifact.signoffs.stream()
                    .anyMatch(signoff ->
                        signoff.signoffId.stepId.equals(stepDefinition.id) && signoff.isBlocking()))
            .collect(Collectors.toList());
    }

    /**
     * Compute the list of visible workflow steps.
     * @param enrichedArtifactWithoutPermissions for which a visible workflow should be computed
     * @return the list of visible workflow steps
     */
    @Override
    public List<StepDefinition> computeVisibleArtifactWorkflowSteps(EnrichedArtifactWithoutPermissions enrichedArtifactWithoutPermissions) {
        // A step with no visibility condition is always visible. Otherwise its filter is evaluated
        // against the artifact, which may run subqueries through the data service.
        return enrichedArtifactWithoutPermissions.blueprintVersion.workflowDefinition.stepDefinitions.stream()
            .filter(sd -> sd.visibilityCondition == null || artifactMatchesArtifactFilter(enrichedArtifactWithoutPermissions, sd.visibilityCondition))
            .collect(Collectors.toList());
    }

    /**
     * Compute set of ids visible workflow steps.
     * @param enrichedArtifactWithoutPermissions for which a visible workflow should be computed
     * @return the set of ids of visible workflow steps
     */
    @Override
    public Set<String> computeVisibleArtifactWorkflowStepIds(EnrichedArtifactWithoutPermissions enrichedArtifactWithoutPermissions) {
        return computeVisibleArtifactWorkflowSteps(enrichedArtifactWithoutPermissions).stream().map(sd -> sd.id).collect(Collectors.toSet());
    }

    /**
     * Determines whether an artifactFilter matches and enrichedArtifactWithoutPermissions.
     * If the artifactFilter contains subqueries, perform the subqueries and use the results to
     * determine whether or not the filter matches.
     * @param enrichedArtifact for which a wokrflow should be computed
     * @param artifactFilter to match the artifact against
     * @return true if the artifactFilter matches the enrichedArtifact
     */
    @Override
    public boolean artifactMatchesArtifactFilter(EnrichedArtifactWithoutPermissions enrichedArtifact, ArtifactFilter artifactFilter) {
        ArtifactFilterArtifactVisitor filterArtifactVisitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
        // The filter is turned into its queryable form, and the visitor records the match result
        // while walking it.
        artifactFilter.getQueryableArtifactFilter().accept(filterArtifactVisitor);
        return filterArtifactVisitor.artifactMatches;
    }

    /**
     * An artifactWorkflow must be created to be saved for a just created artifact.
     * @param newEnrichedArtifact for which a workflow should be initialized
     * @return an initial ArtifactWorkflow
     */
    @Override
    public ArtifactWorkflow initializeWorkflow(EnrichedArtifactWithoutPermissions newEnrichedArtifact) {
        // Passing a null existing artifact makes stepId and the workflow be compared with null.
        // The workflow is then derived from stepId when only stepId differs or the input workflow
        // is empty; otherwise it comes from the step-by-step pass without auto-advance.
        return prepareWorkflowForSavingWithStepIdAndWorkflow(null, newEnrichedArtifact, false);
    }

    /**
     * Try to reset the workflow for an existing artifact
     * @param newEnrichedArtifact for witch a workflow should be reset
     * @return a new workflow just after initialization
     */
    @Override
    public ArtifactWorkflow resetWorkflow(EnrichedArtifactWithoutPermissions newEnrichedArtifact) {
        // Every defined step becomes NOT_STARTED, and the statuses held by the artifact are
        // ignored. Visibility is still recomputed against this artifact's current content.
        Set<String> visibleStepIds = computeVisibleArtifactWorkflowStepIds(newEnrichedArtifact);
        ArtifactWorkflow artifactWorkflow = new ArtifactWorkflow();
        for (StepDefinition stepDefinition : newEnrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions) {
            artifactWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(
                ArtifactWorkflowStep.StepStatus.NOT_STARTED,
                visibleStepIds.contains(stepDefinition.id)
            ));
        }
        return artifactWorkflow;
    }

    /**
     * Artifact workflows can be updated stepwise, using artifact.status.stepId to update artifact.workflow
     * or by a fullWorkflow update :
     * {
     *     workflow: {...}
     * }
     * @param existingEnrichedArtifact the artifact as currently saved
     * @param inputArtifact as received by the API
     * @param forSave true to also consider legacy artifact.status.stepId updates, false to update step by step
     *                and auto advance when the workflow changed
     * @return an updated ArtifactWorkflow (for a previously saved artifact)
     */
    @Override
    public ArtifactWorkflow prepareWorkflowForSaving(EnrichedArtifactWithoutPermissions existingEnrichedArtifact, Artifact inputArtifact, boolean forSave) {

        // This rebuilds the enriched artifact around the input artifact, so visibility conditions
        // are evaluated on the incoming values. Blueprint, version, signoffs and details are kept
        // from the saved artifact.
        EnrichedArtifactWithoutPermissions newEnrichedArtifact = EnrichedArtifact.build(existingEnrichedArtifact.blueprint,
            existingEnrichedArtifact.blueprintVersion,
            existingEnrichedArtifact.blueprintVersionTrace,
            null,
            null,
            null,
            inputArtifact,
            existingEnrichedArtifact.signoffs,
            existingEnrichedArtifact.enrichedArtifactDetails
        );

        if (forSave) {
            return prepareWorkflowForSavingWithStepIdAndWorkflow(existingEnrichedArtifact, newEnrichedArtifact, false);
        } else {
            // Auto-advance runs only when the incoming step statuses differ from the saved ones.
            // Resaving an unchanged workflow therefore never advances it.
            boolean workflowUpdated = !ArtifactWorkflow.stepStatusesAreEqual(
                existingEnrichedArtifact.artifact.workflow, newEnrichedArtifact.artifact.workflow);
            return prepareWorkflowForSavingStepByStep(existingEnrichedArtifact, newEnrichedArtifact, workflowUpdated);
        }
    }

    /**
     * Prepare a workflow before saving a artifact, updated step by step.
     * @param existingEnrichedArtifact an existing EnrichedArtifact in database (null when creating a new Artifact)
     * @param newEnrichedArtifact that will be saved
     * @param autoAdvance whether to automatically advance the workflow to its next step
     * @return a workflow to be saved
     */
    private ArtifactWorkflow prepareWorkflowForSavingStepByStep(@Nullable EnrichedArtifactWithoutPermissions existingEnrichedArtifact, EnrichedArtifactWithoutPermissions newEnrichedArtifact, boolean autoAdvance) {
        Set<String> visibleStepIds = computeVisibleArtifactWorkflowStepIds(newEnrichedArtifact);
        ArtifactWorkflow inputWorkflow = newEnrichedArtifact.artifact.workflow;
        ArtifactWorkflow outputWorkflow = new ArtifactWorkflow();

        // Once a NOT_STARTED or ONGOING step is met, every later step is forced to NOT_STARTED
        // whatever the input says. This keeps at most one ONGOING step, and nothing after it is
        // started. For example, A FINISHED, B ONGOING, C FINISHED gives A FINISHED, B ONGOING, C
        // NOT_STARTED.
        boolean fillWithNotStartedSteps = false;

        // Loop on steps definitions, not input status
        for (StepDefinition stepDefinition : newEnrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions) {
            boolean stepIsVisible = visibleStepIds.contains(stepDefinition.id);
            if (fillWithNotStartedSteps) {
                outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(
                    ArtifactWorkflowStep.StepStatus.NOT_STARTED,
                    stepIsVisible
                ));
                continue;
            }

            // A step id absent from the input workflow counts as NOT_STARTED. Input entries with
            // ids matching no step definition are dropped, since only definitions are iterated.
            ArtifactWorkflowStep inputStep = inputWorkflow.steps.get(stepDefinition.id);

            if (inputStep == null || inputStep.isNotStarted()) {
                outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(
                    ArtifactWorkflowStep.StepStatus.NOT_STARTED,
                    stepIsVisible
                ));
                fillWithNotStartedSteps = true;
                continue;
            }

            if (inputStep.isOngoing()) {
                outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(
                    ArtifactWorkflowStep.StepStatus.ONGOING,
                    stepIsVisible
                ));
                fillWithNotStartedSteps = true;
                continue;
            }

            if (inputStep.isSkipped()) {
                // A SKIPPED input step on a visible step is stored as FINISHED when the artifact
                // is new or when the saved workflow holds this step with a status other than
                // SKIPPED. It stays SKIPPED when the step is invisible, absent from the saved
                // workflow, or already SKIPPED there.
                if (stepIsVisible
                    && (existingEnrichedArtifact == null
                    || (existingEnrichedArtifact.artifact.workflow.steps.containsKey(stepDefinition.id)
                    && existingEnrichedArtifact.artifact.workflow.steps.get(stepDefinition.id).status != ArtifactWorkflowStep.StepStatus.SKIPPED))) {
                    // a visible step that was not skipped before is recorded as finished
                    outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(
                        ArtifactWorkflowStep.StepStatus.FINISHED,
                        true
                    ));
                } else {
                    outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(
                        ArtifactWorkflowStep.StepStatus.SKIPPED,
                        stepIsVisible
                    ));
                }
            }

            // This is not an else branch of the skipped check. A step that reports both skipped
            // and finished ends as FINISHED, because the later put replaces the earlier one.
            if (inputStep.isFinished()) {
                outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(
                    ArtifactWorkflowStep.StepStatus.FINISHED,
                    stepIsVisible
                ));
            }
        }

        // If autoAdvance and the new workflow did not update, then the workflow is unchanged. Otherwise, a new step is ongoing.
        if (autoAdvance && existingEnrichedArtifact != null) {
            ArtifactWorkflow advancedWorkflow = autoAdvanceWorkflow(outputWorkflow, existingEnrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions);
            // Auto-advance changed something, so the result is fed through the step-by-step pass
            // once more with autoAdvance false. That second pass cannot advance again, so the
            // recursion is at most one level deep. The current artifact serves as the "existing"
            // one, so steps skipped by the advance stay SKIPPED rather than turning into FINISHED.
            if (!outputWorkflow.equals(advancedWorkflow)) {
                // Recompute from a deep copy of the artifact carrying the advanced workflow,
                // with the current artifact taken as the existing one.
                EnrichedArtifactWithoutPermissions newEnrichedArtifactCopy = JSON.deepCopy(newEnrichedArtifact);
                newEnrichedArtifactCopy.artifact.workflow = advancedWorkflow;
                return prepareWorkflowForSavingStepByStep(newEnrichedArtifact, newEnrichedArtifactCopy, false);
            } else {
                return advancedWorkflow;
            }
        }

        return outputWorkflow;
    }

    @VisibleForTesting
    protected ArtifactWorkflow prepareWorkflowForSavingWithStepIdAndWorkflow(
        @Nullable EnrichedArtifactWithoutPermissions existingEnrichedArtifact,
        EnrichedArtifactWithoutPermissions newEnrichedArtifact,
        boolean autoAdvance
    ) {
        ArtifactWorkflow existingWorkflow = null;
        String existingStepId = null;
        if (existingEnrichedArtifact != null) {
            existingWorkflow = existingEnrichedArtifact.artifact.workflow;
            existingStepId = existingEnrichedArtifact.artifact.status.stepId;
        }
        ArtifactWorkflow inputWorkflow = newEnrichedArtifact.artifact.workflow;
        String inputStepId = newEnrichedArtifact.artifact.status.stepId;

        // A workflow counts as missing only when the blueprint defines steps but the input has
        // none. A blueprint with no steps never takes the legacy path on this ground.
        boolean workflowMissing = !newEnrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.isEmpty() && inputWorkflow.steps.isEmpty();
        // On creation existingWorkflow is null, so this compares null against the input workflow.
        boolean workflowStatusUpdated = !ArtifactWorkflow.stepStatusesAreEqual(existingWorkflow, inputWorkflow);
        boolean stepIdUpdated = !Objects.equals(existingStepId, inputStepId);

        // The legacy stepId drives the result when only stepId changed, or when the workflow is
        // missing. Whenever the workflow status changed, the workflow wins and stepId is ignored.
        if ((stepIdUpdated && !workflowStatusUpdated) || workflowMissing) {
            if (workflowMissing) {
                logger.warn("A workflow is required, but is missing. Computing status using legacy artifact.status.stepId.");
            } else {
                logger.warn("A legacy artifact.status.stepId has been updated, but workflow updates should use artifact.workflow.");
            }
            return getArtifactWorkflowFromInputStepId(existingEnrichedArtifact, newEnrichedArtifact);
        } else {
            if (workflowStatusUpdated && stepIdUpdated) {
                logger.warn("Both legacy artifact.status.stepId and artifact.workflow have been updated. Considering only artifact.workflow update. On future releases, only artifact.workflow will be supported.");
            }
            return prepareWorkflowForSavingStepByStep(existingEnrichedArtifact, newEnrichedArtifact, autoAdvance);
        }
    }

    /**
     * If the workflow is not empty, but does not have an ongoing step, then we should automatically advance it to the first
     * step who's not started (and visible). Invisible not started steps before it are skipped. Example:
     *
     * Input workflow:
     *      A   B   C   D   E
     *      Skipped
     *         Finished  Visible
     *             Finished Visible
     *                  Not Started Invisible
     *                     Not Started  Visible
     * Output workflow:
     *      A   B   C   D   E
     *      Skipped
     *         Finished  Visible
     *             Finished Visible
     *                 Skipped  Invisible
     *                     Ongoing  Visible
     *
     * @param inputArtifactWorkflow for which to compute an updated wokrflow
     * @param stepDefinitions for the workflow
     * @return an updated workflow
     */
    @VisibleForTesting
    protected ArtifactWorkflow autoAdvanceWorkflow(ArtifactWorkflow inputArtifactWorkflow, List<StepDefinition> stepDefinitions) {
        // Work on a deep copy so the input workflow is returned unchanged whenever no visible
        // NOT_STARTED step is found. The skipped marks written along the way are then discarded
        // too.
        ArtifactWorkflow artifactWorkflowCopy = JSON.deepCopy(inputArtifactWorkflow);
        // Only a started workflow with no ONGOING step is advanced. An untouched workflow, or one
        // already in progress, is returned as is.
        if (inputArtifactWorkflow.isStarted() && !inputArtifactWorkflow.hasOnGoingStep()) {
            for (StepDefinition stepDefinition : stepDefinitions) {
                ArtifactWorkflowStep artifactWorkflowStep = inputArtifactWorkflow.steps.get(stepDefinition.id);
                // Steps missing from the workflow, or in any state other than NOT_STARTED, are
                // passed over without change.
                if (artifactWorkflowStep != null && artifactWorkflowStep.isNotStarted()) {
                    if (artifactWorkflowStep.visible) {
                        // found first step to be started
                        artifactWorkflowCopy.steps.get(stepDefinition.id).status = ArtifactWorkflowStep.StepStatus.ONGOING;
                        return artifactWorkflowCopy;
                    }
                    // An invisible NOT_STARTED step ahead of the first visible one is marked
                    // SKIPPED. If no visible NOT_STARTED step follows, the copy is dropped and the
                    // input is returned.
                    artifactWorkflowCopy.steps.get(stepDefinition.id).status = ArtifactWorkflowStep.StepStatus.SKIPPED;
                    // artifactWorkflowCopy still in a consistent state, continuing to next step
                }
            }
        }
        return inputArtifactWorkflow;
    }

    /**
     * Compute a workflow from the legacy artifact.status.stepId. If the stepId is `null` then all steps
     * are marked as not started. Otherwise the input step is ongoing and every step after it is not started.
     * Visible steps before it are finished, unless they were skipped before; invisible steps before it are
     * skipped, unless they were finished before.
     * @param existingEnrichedArtifact if updating an existing artifact
     * @param newEnrichedArtifact to compute the workflow for
     * @return the workflow filed for a soon to be saved artifact, computed from the status field
     */
    @Override
    public ArtifactWorkflow getArtifactWorkflowFromInputStepId(@Nullable EnrichedArtifactWithoutPermissions existingEnrichedArtifact, EnrichedArtifactWithoutPermissions newEnrichedArtifact) {
        ArtifactWorkflow outputWorkflow = new ArtifactWorkflow();
        String inputStepId = newEnrichedArtifact.artifact.status.stepId;
        Set<String> visibleStepIds = computeVisibleArtifactWorkflowStepIds(newEnrichedArtifact);
        // A null stepId means the workflow has not begun, so every step is NOT_STARTED. A stepId
        // matching no definition never triggers the fill, so every step is filled as if it came
        // before the current one.
        boolean fillWithNotStartedSteps = (inputStepId == null);
        for (StepDefinition stepDefinition: newEnrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions) {
            boolean stepIdVisible = visibleStepIds.contains(stepDefinition.id);

            if (fillWithNotStartedSteps) {
                outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.NOT_STARTED, stepIdVisible));
                continue;
            }

            if (stepDefinition.id.equals(inputStepId)) {
                outputWorkflow.steps.put(inputStepId, ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.ONGOING, stepIdVisible));
                fillWithNotStartedSteps = true; // other steps should be not started
            } else {
                ArtifactWorkflowStep formerArtifactWorkflowStep = null;
                if (existingEnrichedArtifact != null) {
                    formerArtifactWorkflowStep = existingEnrichedArtifact.artifact.workflow.steps.get(stepDefinition.id);
                }
                // Steps before the current one are visible FINISHED or invisible SKIPPED by
                // default. The other state is kept only when the saved workflow already had it:
                // SKIPPED for visible steps, FINISHED for invisible ones.
                if (stepIdVisible) {
                    if (formerArtifactWorkflowStep != null && formerArtifactWorkflowStep.isSkipped()) {
                        outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.SKIPPED, true));
                    } else {
                        outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.FINISHED, true));
                    }
                } else {
                    if (formerArtifactWorkflowStep != null && formerArtifactWorkflowStep.isFinished()) {
                        outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.FINISHED, false));
                    } else {
                        outputWorkflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.SKIPPED, false));
                    }
                }
            }
        }
        return outputWorkflow;
    }
}
