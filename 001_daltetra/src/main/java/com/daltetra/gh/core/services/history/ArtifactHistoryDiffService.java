/*
 * Compares two UI snapshots of an artifact and turns each detected difference into a UIDiff
 * holding a path plus the old and new value, and also builds a creation diff where every old value
 * is null. computeDiff walks fixed areas in order: blueprint step and field definitions, blueprint
 * version id, name, workflow status, artifact fields, attachments and signoffs. Each area is
 * checked first with JSON.jsonEquals and only inspected in detail when it differs. Signoffs are
 * paired by SignoffId, and each changed pair goes through computeSignoffDiff, which concatenates
 * the results of six static helpers that accept a missing signoff on either side. The service
 * holds no state, so calls share nothing.
 */
package com.daltetra.gh.core.services.history;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.Signoff.SignoffStatus;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIDiff;
import com.daltetra.gh.core.models.ui.UIDiff.DiffPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ArtifactHistoryDiffService implements IArtifactHistoryDiffService {

    /**
     * Entries are appended area by area in the order of the checks below, and an empty list means
     * no checked part differs. Within one area, the order follows the iteration order of the maps
     * or key-set unions involved, so it is not sorted.
     */
    @Override
    public List<UIDiff> computeDiff(UIArtifact newUIArtifact, UIArtifact oldUIArtifact) {
        List<UIDiff> diff = new ArrayList<>();
        Artifact newArtifact = newUIArtifact.artifact;
        Artifact oldArtifact = oldUIArtifact.artifact;

        if (!JSON.jsonEquals(newUIArtifact.blueprintVersion, oldUIArtifact.blueprintVersion)) {
            // Both the workflow definition and its step definitions must differ, so a workflow
            // change that leaves the step definitions equal produces no entry; the whole old and
            // new step lists are reported as one diff.
            if (!JSON.jsonEquals(newUIArtifact.blueprintVersion.workflowDefinition, oldUIArtifact.blueprintVersion.workflowDefinition) &&
               !JSON.jsonEquals(newUIArtifact.blueprintVersion.workflowDefinition.stepDefinitions, oldUIArtifact.blueprintVersion.workflowDefinition.stepDefinitions)) {
                diff.add(new UIDiff(DiffPath.BLUEPRINTVERSION_STEP_DEFINITIONS, oldUIArtifact.blueprintVersion.workflowDefinition.stepDefinitions, newUIArtifact.blueprintVersion.workflowDefinition.stepDefinitions));
            }
            if (!JSON.jsonEquals(newUIArtifact.blueprintVersion.fieldDefinitions, oldUIArtifact.blueprintVersion.fieldDefinitions)) {
                Map<String, FieldDefinition> oldFieldDefinitions = oldUIArtifact.blueprintVersion.fieldDefinitions;
                Map<String, FieldDefinition> newFieldDefinitions = newUIArtifact.blueprintVersion.fieldDefinitions;
                // Keyed by field id so each field definition yields at most one entry, because the
                // else-if chain stops at the first match. Only deletion, creation, a fieldType
                // change or a label change are reported, and changes to any other property of a
                // definition produce nothing.
                Map<String, UIDiff> fieldsDiff = new HashMap<>();
                for (Entry<String, FieldDefinition> entry : oldFieldDefinitions.entrySet()) {
                    // Deleted field
                    if (!newFieldDefinitions.containsKey(entry.getKey())) {
                        fieldsDiff.put(entry.getKey(), new UIDiff(DiffPath.BLUEPRINTVERSION_FIELD_DEFINITIONS, entry.getValue(), null));
                    }
                    // Field which type has changed
                    else if (!JSON.jsonEquals(entry.getValue().fieldType, newFieldDefinitions.get(entry.getKey()).fieldType)) {
                        fieldsDiff.put(entry.getKey(), new UIDiff(DiffPath.BLUEPRINTVERSION_FIELD_DEFINITIONS, entry.getValue(), newFieldDefinitions.get(entry.getKey())));
                    }
                    // Field which label has changed
                    else if(!JSON.jsonEquals(entry.getValue().label, newFieldDefinitions.get(entry.getKey()).label)) {
                        fieldsDiff.put(entry.getKey(), new UIDiff(DiffPath.BLUEPRINTVERSION_FIELD_DEFINITIONS, entry.getValue(), newFieldDefinitions.get(entry.getKey())));
                    }
                }
                // Created fields only exist in the new one
                for (Entry<String, FieldDefinition> entry : newFieldDefinitions.entrySet()) {
                    // Keys present only in the new map become creation entries with a null old
                    // value. Example: old {a, b}, new {b, c} gives a as (a, null), c as (null, c),
                    // and b only if its type or label changed.
                    if (!fieldsDiff.containsKey(entry.getKey()) && !oldFieldDefinitions.containsKey(entry.getKey())) {
                        fieldsDiff.put(entry.getKey(), new UIDiff(DiffPath.BLUEPRINTVERSION_FIELD_DEFINITIONS, null, entry.getValue()));
                    }
                }
                // The field definition entries come out in HashMap value order, which is
                // unspecified.
                diff.addAll(fieldsDiff.values());
            }
        }
        if (!JSON.jsonEquals(newArtifact.blueprintVersionId, oldArtifact.blueprintVersionId)) {
            // The whole blueprint version id is compared, but only its versionId parts are put in
            // the diff.
            diff.add(new UIDiff(DiffPath.ARTIFACT_BLUEPRINTVERSION_VERSION, oldArtifact.blueprintVersionId.versionId, newArtifact.blueprintVersionId.versionId));
        }

        if (!JSON.jsonEquals(newArtifact.name, oldArtifact.name)) {
            diff.add(new UIDiff(DiffPath.ARTIFACT_NAME, oldArtifact.name, newArtifact.name));
        }
        if (!JSON.jsonEquals(newArtifact.status, oldArtifact.status)) {
            // Only archived and stepId are reported, so a status that differs in any other
            // property adds no entry even though it passes the outer check.
            if (!JSON.jsonEquals(newArtifact.status.archived, oldArtifact.status.archived)) {
                diff.add(new UIDiff(DiffPath.ARTIFACT_WORKFLOW_ARCHIVED, oldArtifact.status.archived, newArtifact.status.archived));
            }
            if (!JSON.jsonEquals(newArtifact.status.stepId, oldArtifact.status.stepId)) {
                diff.add(new UIDiff(DiffPath.ARTIFACT_WORKFLOW_STEP, oldArtifact.status.stepId, newArtifact.status.stepId));
            }
        }
        if (!JSON.jsonEquals(newArtifact.fields, oldArtifact.fields)) {
            // The union covers fields that were added or removed as well; Map.get returns null for
            // the missing side. Example: old {x:1}, new {x:1, y:2} yields one entry for y with old
            // null and new 2.
            Set<String> keySet = Sets.union(newArtifact.fields.keySet(), oldArtifact.fields.keySet());
            for (String fieldId : keySet) {
                if (!JSON.jsonEquals(newArtifact.fields.get(fieldId), oldArtifact.fields.get(fieldId))) {
                    // Each changed field gets its own path, made by appending the field id to
                    // ARTIFACT_FIELD_PREFIX.
                    diff.add(new UIDiff(DiffPath.ARTIFACT_FIELD_PREFIX.withSuffix(fieldId), oldArtifact.fields.get(fieldId), newArtifact.fields.get(fieldId)));
                }
            }
        }
        if (!JSON.jsonEquals(newArtifact.attachments, oldArtifact.attachments)) {
            if (!JSON.jsonEquals(newArtifact.attachments.references, oldArtifact.attachments.references)) {
                diff.add(new UIDiff(DiffPath.ATTACHMENT_REFERENCES, oldArtifact.attachments.references, newArtifact.attachments.references));
            }
            if (!JSON.jsonEquals(newArtifact.attachments.files, oldArtifact.attachments.files)) {
                diff.add(new UIDiff(DiffPath.ATTACHMENT_FILES, oldArtifact.attachments.files, newArtifact.attachments.files));
            }
        }
        if (!JSON.jsonEquals(newUIArtifact.signoffs, oldUIArtifact.signoffs)) {
            // Collectors.toMap throws IllegalStateException if one list holds two signoffs with
            // the same SignoffId, so ids must be unique within each snapshot.
            Map<SignoffId, Signoff> oldSignoffs = oldUIArtifact.signoffs.stream().collect(Collectors.toMap(Signoff::getSignoffId, Function.identity()));
            Map<SignoffId, Signoff> newSignoffs = newUIArtifact.signoffs.stream().collect(Collectors.toMap(Signoff::getSignoffId, Function.identity()));
            // Ids from both lists are visited. An added signoff has oldSignoff null and a removed
            // signoff has newSignoff null, and the helpers then treat the missing side as empty.
            for (SignoffId signoffId : Sets.union(oldSignoffs.keySet(), newSignoffs.keySet())) {
                Signoff newSignoff = newSignoffs.get(signoffId);
                Signoff oldSignoff = oldSignoffs.get(signoffId);
                if (!JSON.jsonEquals(newSignoff, oldSignoff)) {
                    // The prefix is built from the signoff id, which is always non-null inside
                    // this loop.
                    String pathPrefix  = UIDiff.DiffPath.SIGNOFF_PREFIX.withSuffix(signoffId.stepId).path;
                    // The signoff-level diffs all share the prefix built from the step id, so
                    // entries for different signoffs differ only in that prefix.
                    diff.addAll(computeSignoffDiff(newSignoff, oldSignoff, pathPrefix));
                }
            }
        }
        return diff;
    }

    /**
     * Every entry has a null old value. The name is always reported, and the step is reported only
     * when the blueprint defines at least one step. Then one entry is added per artifact field in
     * the map's iteration order. Attachments, signoffs and blueprint details are not included.
     */
    @Override
    public List<UIDiff> computeCreationDiff(UIArtifact newUIArtifact) {
        List<UIDiff> diff = new ArrayList<>();
        Artifact newArtifact = newUIArtifact.artifact;
        diff.add(new UIDiff(DiffPath.ARTIFACT_NAME, null, newArtifact.name));
        if (!newUIArtifact.blueprintVersion.workflowDefinition.stepDefinitions.isEmpty()) {
            diff.add(new UIDiff(DiffPath.ARTIFACT_WORKFLOW_STEP, null, newArtifact.status.stepId));
        }

        for (Entry<String, Object> entry : newArtifact.fields.entrySet()) {
            diff.add(new UIDiff(DiffPath.ARTIFACT_FIELD_PREFIX.withSuffix(entry.getKey()), null, entry.getValue()));
        }

        return diff;
    }

    /**
     * Results are concatenated in a fixed order: approvers, approver response, status, feedback
     * user groups, feedback responses, recurrence configuration. Either signoff may be null, and
     * each helper substitutes null or an empty list for that side.
     */
    private static List<UIDiff> computeSignoffDiff(Signoff newSignoff, Signoff oldSignoff, String pathPrefix) {
        List<UIDiff> diff = new ArrayList<>();

        diff.addAll(computeConfigurationApproversDiff(newSignoff, oldSignoff, pathPrefix));
        diff.addAll(computeApproverResponseDiff(newSignoff, oldSignoff, pathPrefix));
        diff.addAll(computeSignoffStatusDiffs(newSignoff, oldSignoff, pathPrefix));
        diff.addAll(computeFeedbackUsersGroupsDiffs(newSignoff, oldSignoff, pathPrefix));
        diff.addAll(computeFeedbackResponsesDiffs(newSignoff, oldSignoff, pathPrefix));
        diff.addAll(computeRecurrenceConfigurationDiff(newSignoff, oldSignoff, pathPrefix));
        return diff;
    }

    private static List<UIDiff> computeRecurrenceConfigurationDiff(Signoff newSignoff, Signoff oldSignoff, String pathPrefix) {
        // A missing signoff maps to a null configuration, so an added signoff reports (null, its
        // configuration) and a removed one the reverse. A present signoff must have a non-null
        // configuration, or this line throws.
        SignoffRecurrenceConfiguration oldRecurrenceConfiguration = oldSignoff != null ? oldSignoff.configuration.recurrenceConfiguration : null;
        SignoffRecurrenceConfiguration newRecurrenceConfiguration = newSignoff != null ? newSignoff.configuration.recurrenceConfiguration : null;
        if (!JSON.jsonEquals(newRecurrenceConfiguration, oldRecurrenceConfiguration)) {
            return Collections.singletonList(new UIDiff(UIDiff.DiffPath.SIGNOFF_RECURRENCE_CONFIGURATION_SUFFIX.withPrefix(pathPrefix), oldRecurrenceConfiguration, newRecurrenceConfiguration));
        }
        return Collections.emptyList();
    }
    private static List<UIDiff> computeConfigurationApproversDiff(Signoff newSignoff, Signoff oldSignoff, String pathPrefix) {
        // The approver lists are compared as a whole, so any change yields one entry with both
        // full lists rather than per-approver entries. A missing side counts as an empty list.
        List<SignoffUser> oldApprovers = oldSignoff != null ? oldSignoff.configuration.approvers : Collections.emptyList();
        List<SignoffUser> newApprovers = newSignoff != null ? newSignoff.configuration.approvers : Collections.emptyList();

        if (!JSON.jsonEquals(newApprovers, oldApprovers)) {
            return Collections.singletonList(new UIDiff(DiffPath.SIGNOFF_CONFIGURATION_APPROVERS_SUFFIX.withPrefix(pathPrefix), oldApprovers, newApprovers));
        }
        return Collections.emptyList();
    }

    private static List<UIDiff> computeApproverResponseDiff(Signoff newSignoff, Signoff oldSignoff, String pathPrefix) {
        // A missing signoff counts as having no approver response, so adding or removing a signoff
        // with a response reports it against null.
        SignoffApproval oldApproverResponse = oldSignoff != null ? oldSignoff.approverResponse : null;
        SignoffApproval newApproverResponse = newSignoff != null ? newSignoff.approverResponse : null;

        if (!JSON.jsonEquals(newApproverResponse, oldApproverResponse)) {
            return Collections.singletonList(new UIDiff(DiffPath.SIGNOFF_APPROVER_RESPONSE_SUFFIX.withPrefix(pathPrefix), oldApproverResponse, newApproverResponse));
        }
        return Collections.emptyList();
    }

    private static List<UIDiff> computeSignoffStatusDiffs(Signoff newSignoff, Signoff oldSignoff, String pathPrefix) {
        // A status change, or a signoff appearing or disappearing, yields one entry; for a missing
        // signoff the status on that side is null.
        SignoffStatus oldStatus = oldSignoff != null ? oldSignoff.status : null;
        SignoffStatus newStatus = newSignoff != null ? newSignoff.status : null;

        if (!JSON.jsonEquals(newStatus, oldStatus)) {
            return Collections.singletonList(new UIDiff(DiffPath.SIGNOFF_STATUS_SUFFIX.withPrefix(pathPrefix), oldStatus, newStatus));
        }
        return Collections.emptyList();
    }
    
    private static List<UIDiff> computeFeedbackResponsesDiffs(Signoff newSignoff, Signoff oldSignoff, String pathPrefix) {
        List<UIDiff> diffs = new ArrayList<>();
        List<SignoffFeedback> oldFeedbackResponses = oldSignoff != null ? oldSignoff.feedbackResponses : Collections.emptyList();
        List<SignoffFeedback> newFeedbackResponses = newSignoff != null ? newSignoff.feedbackResponses : Collections.emptyList();

        if (!JSON.jsonEquals(newFeedbackResponses, oldFeedbackResponses)) {
            // Feedback responses are matched by id, and toMap throws IllegalStateException on a
            // duplicate id within one list.
            Map<String, SignoffFeedback> newFeedbacks = newFeedbackResponses.stream().collect(Collectors.toMap(SignoffFeedback::getId, Function.identity()));
            Map<String, SignoffFeedback> oldFeedbacks = oldFeedbackResponses.stream().collect(Collectors.toMap(SignoffFeedback::getId, Function.identity()));
            Set<String> allIds = new HashSet<>(newFeedbacks.keySet());
            allIds.addAll(oldFeedbacks.keySet());


            for (String feedbackId : allIds) {
                SignoffFeedback oldFeedback = oldFeedbacks.get(feedbackId);
                SignoffFeedback newFeedback = newFeedbacks.get(feedbackId);
                // An added, removed or changed feedback each gives one entry, with null on the
                // side where it is absent. All entries share the same path, so only the values
                // identify which feedback changed.
                if (!JSON.jsonEquals(newFeedback, oldFeedback)) {
                    diffs.add(new UIDiff(DiffPath.SIGNOFF_FEEDBACK_RESPONSE_SUFFIX.withPrefix(pathPrefix), oldFeedback, newFeedback));
                }
            }
        }

        return diffs;
    }

    /**
     * Pairs feedback user groups by id like the feedback responses. Groups present on both sides
     * are reported only when their content differs; a created group gets null as its old value and
     * a deleted group gets null as its new value. A duplicate group id within one list makes toMap
     * throw.
     */
    private static List<UIDiff> computeFeedbackUsersGroupsDiffs(Signoff newSignoff, Signoff oldSignoff, String pathPrefix) {
        List<UIDiff> diffs = new ArrayList<>();
        List<SignoffUsersGroup> oldFeedbackUsersGroups = oldSignoff != null ? oldSignoff.configuration.feedbackUsersGroups : Collections.emptyList();
        List<SignoffUsersGroup> newFeedbackUsersGroups = newSignoff != null ? newSignoff.configuration.feedbackUsersGroups : Collections.emptyList();

        if (!(JSON.jsonEquals(newFeedbackUsersGroups, oldFeedbackUsersGroups))) {
            Map<String, SignoffUsersGroup> newSignoffUsersGroups = newFeedbackUsersGroups.stream().collect(Collectors.toMap(SignoffUsersGroup::getId, Function.identity()));
            Map<String, SignoffUsersGroup> oldSignoffUsersGroups = oldFeedbackUsersGroups.stream().collect(Collectors.toMap(SignoffUsersGroup::getId, Function.identity()));
            Set<String> allIds = new HashSet<>(newSignoffUsersGroups.keySet());
            allIds.addAll(oldSignoffUsersGroups.keySet());

            for (String signoffUsersGroupId : allIds) {
                // Existing groups whose content has changed
                if (newSignoffUsersGroups.containsKey(signoffUsersGroupId) && oldSignoffUsersGroups.containsKey(signoffUsersGroupId)) {
                    if (!JSON.jsonEquals(newSignoffUsersGroups.get(signoffUsersGroupId), oldSignoffUsersGroups.get(signoffUsersGroupId))) {
                        diffs.add(new UIDiff(DiffPath.SIGNOFF_CONFIGURATION_FEEDBACK_USERSGROUPS_SUFFIX.withPrefix(pathPrefix), oldSignoffUsersGroups.get(signoffUsersGroupId), newSignoffUsersGroups.get(signoffUsersGroupId)));
                    }
                    // Created group
                } else if (newSignoffUsersGroups.containsKey(signoffUsersGroupId)) {
                    diffs.add(new UIDiff(DiffPath.SIGNOFF_CONFIGURATION_FEEDBACK_USERSGROUPS_SUFFIX.withPrefix(pathPrefix), null, newSignoffUsersGroups.get(signoffUsersGroupId)));
                // Deleted group
                } else {
                    diffs.add(new UIDiff(DiffPath.SIGNOFF_CONFIGURATION_FEEDBACK_USERSGROUPS_SUFFIX.withPrefix(pathPrefix), oldSignoffUsersGroups.get(signoffUsersGroupId), null));
                }
            }
        }
        return diffs;
    }
}
