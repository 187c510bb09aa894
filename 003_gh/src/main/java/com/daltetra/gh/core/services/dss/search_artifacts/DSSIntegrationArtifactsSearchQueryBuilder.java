/*
 * Builds lists of ArtifactFilter that locate Daltetra-linked artifacts by blueprint, node ID,
 * project key and an item's own ID field. Each list comes from a buildFilters overload in a fixed
 * order: the blueprint filter, node ID equality, project key equality when a project identifier is
 * given, and then the caller's extra filters. Two visitors turn an item identifier into such a
 * list: ProjectItemAndSubItemsQueryBuilder handles project, dataset, bundle, saved model, saved
 * model version and retrievable knowledge identifiers and rejects the four deployer identifiers,
 * while DeployerItemQueryBuilder does the reverse. Each visitor stores its result in a public
 * artifactFilters field that a visit overwrites, so a caller runs the matching visit method first
 * and reads the field afterwards.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilterFieldConditionType;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.dss.DSSIntegrationConstants;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.utils.ValidationUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The {@code DSSIntegrationArtifactsSearchQueryBuilder} class is a utility class used
 * to standardize the way we search for DSS-linked technical artifacts in the database.
 */
public class DSSIntegrationArtifactsSearchQueryBuilder {
    /**
     * Builds a list of filters to retrieve all artifacts linking the given blueprints and
     * whose DSS node is the given one.
     */
    public static List<ArtifactFilter> buildFilters(String nodeId, List<SystemProvidedEnrichedBlueprint> bps) {
        // Passes a fresh empty list so the result holds exactly two filters, the blueprint filter
        // and the node ID filter.
        return buildFilters(nodeId, bps, Lists.newArrayList());
    }

    /**
     * Builds a list of filters to retrieve all artifacts linking the given blueprints and whose DSS node
     * is the given one, followed by the given additional filters.
     */
    public static List<ArtifactFilter> buildFilters(String nodeId,
                                                    List<SystemProvidedEnrichedBlueprint> bps,
                                                    List<ArtifactFilter> additionalFilters) {
        // A new mutable list is built on each call, so a caller may append to the returned list
        // without touching the inputs.
        List<ArtifactFilter> filters = Lists.newArrayList();

        // The blueprint filter always comes first; a null bps fails here with a
        // NullPointerException when it is streamed.
        filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildBlueprintFilter(bps));
        // All artifacts must have the given node ID.
        filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_NODE_ID,
                                                                                           nodeId,
                                                                                           false,
                                                                                           false));
        // Extra filters keep their given order after the two fixed ones; a null additionalFilters
        // fails here, while an empty one adds nothing.
        filters.addAll(additionalFilters);

        // For node "n1" and one blueprint, with no extras, the list is [blueprints {that
        // blueprint's ID}, node_id equals "n1"].
        return filters;
    }

    /**
     * Builds a list of filters to retrieve all artifacts linking the given blueprints and whose DSS node and
     * DSS project are the given ones, followed by the given additional filters.
     */
    public static List<ArtifactFilter> buildFilters(DSSProjectIdentifier dssProjectIdentifier,
                                                    List<SystemProvidedEnrichedBlueprint> bps,
                                                    List<ArtifactFilter> additionalFilters) {
        // Same shape as the node-only overload, with a project key filter inserted between the
        // node ID filter and the extras.
        List<ArtifactFilter> filters = Lists.newArrayList();

        // Subtypes of DSSProjectIdentifier reach this overload too, since the visitors pass
        // dataset, bundle, saved model, saved model version and retrievable knowledge identifiers
        // here as the first argument; each of them thus gets the node ID and project key filters
        // below.
        filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildBlueprintFilter(bps));
        // All artifacts must have the given node ID.
        filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_NODE_ID,
                                                                                           dssProjectIdentifier.nodeId,
                                                                                           false,
                                                                                           false));
        // All artifacts must have the given project key.
        filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_DALTETRA_PROJECT_KEY,
                                                                                           dssProjectIdentifier.projectKey,
                                                                                           false,
                                                                                           false));
        // Item-specific filters such as a dataset name or bundle ID come last, so every
        // project-level search starts with the same three filters.
        filters.addAll(additionalFilters);

        // For node "n1", project "P" and extra bundle_id "b1", the list is [blueprints, node_id
        // equals "n1", project_key equals "P", bundle_id equals "b1"].
        return filters;
    }

    /**
     * Builds a filter to restrict the search field to IDs of artifacts linked to the given blueprints.
     */
    public static ArtifactFilter buildBlueprintFilter(SystemProvidedEnrichedBlueprint... bps) {
        // Varargs convenience form; Arrays.asList wraps the array, and the list overload then
        // copies only the blueprint IDs out of it.
        return DSSIntegrationArtifactsSearchQueryBuilder.buildBlueprintFilter(Arrays.asList(bps));
    }

    /**
     * Builds a filter to restrict the search field to artifacts linked to the given blueprints.
     */
    public static ArtifactFilter buildBlueprintFilter(List<SystemProvidedEnrichedBlueprint> bps) {
        // Only each blueprint's blueprintId is kept, in the input order; an empty list yields a
        // blueprint filter with an empty ID list.
        List<String> blueprintIds = bps.stream().map(bp -> bp.blueprintId).collect(Collectors.toList());
        // The filter matches on blueprint IDs alone, so any version of those blueprints passes
        // unless a BlueprintVersionsArtifactFilter is added as well.
        return ArtifactFilter.BlueprintsArtifactFilter.build(blueprintIds);
    }

    /**
     * Builds a field value filter with an "equals" condition type on the given value.
     */
    public static ArtifactFilter buildFieldValueArtifactFilter(String fieldId,
                                                               String condition,
                                                               boolean negateCondition,
                                                               boolean canBeReference) {
        // The arguments are reordered for the factory, which takes the condition value before the
        // field ID; the fifth argument is fixed to true for every filter built here, and the
        // condition type is always EQUALS, so no other comparison can be built through this
        // helper.
        return ArtifactFilter.FieldValueArtifactFilter.build(ArtifactFilterFieldConditionType.EQUALS,
                                                             condition,
                                                             fieldId,
                                                             negateCondition,
                                                             true,
                                                             canBeReference);
    }

    /**
     * The {@code ProjectItemAndSubItemsQueryBuilder} is an implementation of {@link IDSSItemIdentifierVisitor}
     * that builds the list of filters to be used to find the possible linked element in a research query.
     * <p/>
     * It searches for the identified project item and its sub-items; deployer identifiers are rejected.
     */
    public static class ProjectItemAndSubItemsQueryBuilder implements IDSSItemIdentifierVisitor {
        /**
         * Starts empty and is replaced, not appended to, by each successful visit, so reading it
         * before any visit gives an empty list and a second visit discards the first result.
         */
        public List<ArtifactFilter> artifactFilters = new ArrayList<>();

        /**
         * The map's values are copied into a new list because buildFilters takes a List; no
         * item-specific filter is added, so the project blueprint filter and the node and project
         * key filters are the only constraints.
         */
        @Override
        public void visit(DSSProjectIdentifier dssProjectIdentifier) {
            // The project identifier matches every Daltetra project item blueprint, so the search
            // returns the project and all its sub-items, restricted only by node and project key.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssProjectIdentifier,
                                                                                     Lists.newArrayList(SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()),
                                                                                     Collections.emptyList());
        }

        /**
         * A dataset is found by its node, its project key and its dataset name, all with equality.
         */
        @Override
        public void visit(DSSDatasetIdentifier datasetIdentifier) {
            // Only the dataset blueprint is searched, so items of other blueprints that share the
            // same name in the same project cannot match.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(datasetIdentifier,
                                                                                     Collections.singletonList(SystemProvidedConstants.DALTETRA_DATASET),
                                                                                     Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_DALTETRA_DATASET_NAME,
                                                                                                                                                                                      datasetIdentifier.datasetName,
                                                                                                                                                                                      false,
                                                                                                                                                                                      false)));
        }

        /**
         * A bundle is found by node, project key and bundle_id; only the bundle blueprint is
         * searched.
         */
        @Override
        public void visit(DSSBundleIdentifier bundleIdentifier) {
            // The bundle ID filter is the only item-specific one; the bundle's parent field is not
            // used, since node and project key already pin the project.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(bundleIdentifier,
                                                                                     Collections.singletonList(SystemProvidedConstants.DALTETRA_BUNDLE),
                                                                                     Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_DALTETRA_BUNDLE_ID,
                                                                                                                                                                                      bundleIdentifier.bundleId,
                                                                                                                                                                                      false,
                                                                                                                                                                                      false)));
        }

        /**
         * Saved model lookups return the saved model and its versions together, as the sub-items
         * of that model.
         */
        @Override
        public void visit(DSSSavedModelIdentifier savedModelIdentifier) {
            // Both the saved model and the saved model version blueprints are listed, and the only
            // item filter is saved_model_id, so any version item that carries the same
            // saved_model_id in the same node and project also matches.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(savedModelIdentifier,
                                                                                     Lists.newArrayList(SystemProvidedConstants.DALTETRA_SAVED_MODEL,
                                                                                                        SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION),
                                                                                     Collections.singletonList(
                                                                                         DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_ID,
                                                                                                                                                                 savedModelIdentifier.savedModelId,
                                                                                                                                                                 false,
                                                                                                                                                                 false)));
        }

        /**
         * A retrievable knowledge is found by node, project key and retrievable_knowledge_id; it
         * has no sub-items here, so one blueprint is searched.
         */
        @Override
        public void visit(DSSRetrievableKnowledgeIdentifier retrievableKnowledgeIdentifier) {
            // Lists.newArrayList with one element gives the same single-blueprint list as
            // Collections.singletonList in the other visits.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(retrievableKnowledgeIdentifier,
                                                                                     Lists.newArrayList(SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE),
                                                                                     Collections.singletonList(
                                                                                         DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID,
                                                                                                                                                                 retrievableKnowledgeIdentifier.retrievableKnowledgeId,
                                                                                                                                                                 false,
                                                                                                                                                                 false)));
        }

        /**
         * A saved model version is found by its saved model ID and its full version ID, and its
         * blueprint version must be one of the four listed.
         */
        @Override
        public void visit(DSSSavedModelVersionIdentifier savedModelVersionIdentifier) {
            // The extra filters are, in order, the blueprint versions filter, saved_model_id
            // equality and full_model_version_id equality; all three apply on top of the
            // blueprint, node and project key filters.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(savedModelVersionIdentifier,
                                                                                     Collections.singletonList(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION),
                                                                                     Lists.newArrayList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(
                                                                                                            Lists.newArrayList(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.prediction"),
                                                                                                                               SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.clustering"),
                                                                                                                               SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.fine_tuning"),
                                                                                                                               SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.agent"))),
                                                                                                        DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_ID,
                                                                                                                                                                                savedModelVersionIdentifier.savedModelId,
                                                                                                                                                                                false,
                                                                                                                                                                                false),
                                                                                                        DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_VERSION_ID,
                                                                                                                                                                                savedModelVersionIdentifier.fullModelVersionId,
                                                                                                                                                                                false,
                                                                                                                                                                                false)));
        }

        /**
         * Deployer identifiers are rejected in this visitor, so artifactFilters keeps whatever
         * value it held before the call.
         */
        @Override
        public void visit(DSSAPIDeployerInfraIdentifier apiDeployerInfraIdentifier) {
            // The helper named for deployer identifiers is called so that a caller passing the
            // wrong identifier kind to this visitor gets an exception, not an empty filter list.
            ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(apiDeployerInfraIdentifier);
        }

        /**
         * API deployer deployments are handled by DeployerItemQueryBuilder, not here.
         */
        @Override
        public void visit(DSSAPIDeployerDeploymentIdentifier apiDeployerDeploymentIdentifier) {
            // Same rejection as for the API deployer infrastructure identifier.
            ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(apiDeployerDeploymentIdentifier);
        }

        /**
         * Project deployer infrastructures are handled by DeployerItemQueryBuilder, not here.
         */
        @Override
        public void visit(DSSProjectDeployerInfraIdentifier projectDeployerInfraIdentifier) {
            // Same rejection as for the API deployer identifiers.
            ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(projectDeployerInfraIdentifier);
        }

        /**
         * Project deployer deployments are handled by DeployerItemQueryBuilder, not here.
         */
        @Override
        public void visit(DSSProjectDeployerDeploymentIdentifier projectDeployerDeploymentIdentifier) {
            // Rejected with the same helper as the other three deployer identifiers.
            ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(projectDeployerDeploymentIdentifier);
        }
    }

    /**
     * The {@code DeployerItemQueryBuilder} is an implementation of {@link IDSSItemIdentifierVisitor}
     * that builds the list of filters to be used to find the possible linked element in a research query.
     * <p/>
     * The all-encompassing way to do it is to only search for items that have the given deployer identifier.
     */
    public static class DeployerItemQueryBuilder implements IDSSItemIdentifierVisitor {
        /**
         * Starts empty and is overwritten by each deployer visit; project-side visits throw and
         * leave it unchanged.
         */
        public List<ArtifactFilter> artifactFilters = new ArrayList<>();

        /**
         * Project identifiers carry a project key that deployer items are not searched by, so this
         * visitor rejects them.
         */
        @Override
        public void visit(DSSProjectIdentifier dssProjectIdentifier) {
            // The helper named for project identifiers is called, mirroring how the other visitor
            // rejects deployer identifiers.
            ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssProjectIdentifier);
        }

        /**
         * Dataset identifiers belong to the project side and are handled by
         * ProjectItemAndSubItemsQueryBuilder.
         */
        @Override
        public void visit(DSSDatasetIdentifier dssDatasetIdentifier) {
            // Rejected with the same helper as the project identifier.
            ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssDatasetIdentifier);
        }

        /**
         * Bundle identifiers belong to the project side and are handled by
         * ProjectItemAndSubItemsQueryBuilder.
         */
        @Override
        public void visit(DSSBundleIdentifier dssBundleIdentifier) {
            // Rejected with the same helper as the project identifier.
            ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssBundleIdentifier);
        }

        /**
         * Saved model identifiers belong to the project side and are handled by
         * ProjectItemAndSubItemsQueryBuilder.
         */
        @Override
        public void visit(DSSSavedModelIdentifier dssSavedModelIdentifier) {
            // Rejected with the same helper as the project identifier.
            ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssSavedModelIdentifier);
        }

        /**
         * Retrievable knowledge identifiers belong to the project side and are handled by
         * ProjectItemAndSubItemsQueryBuilder.
         */
        @Override
        public void visit(DSSRetrievableKnowledgeIdentifier retrievableKnowledgeIdentifier) {
            // Rejected with the same helper as the project identifier.
            ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(retrievableKnowledgeIdentifier);
        }

        /**
         * Saved model version identifiers belong to the project side and are handled by
         * ProjectItemAndSubItemsQueryBuilder.
         */
        @Override
        public void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier) {
            // Rejected with the same helper as the project identifier.
            ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssSavedModelVersionIdentifier);
        }

        /**
         * Deployer searches use the node-only overload, since a deployer item has no project key;
         * the result is [blueprints, node_id, infrastructure_id].
         */
        @Override
        public void visit(DSSAPIDeployerInfraIdentifier apiDeployerInfraIdentifier) {
            // KEY_API_DEPLOYER_INFRA_ID and KEY_PROJECT_DEPLOYER_INFRA_ID share the field name
            // "infrastructure_id", so only the blueprint filter keeps project deployer
            // infrastructures out of this result.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(apiDeployerInfraIdentifier.nodeId,
                                                                                     Collections.singletonList(SystemProvidedConstants.API_DEPLOYER_INFRA),
                                                                                     Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_API_DEPLOYER_INFRA_ID,
                                                                                                                                                                                      apiDeployerInfraIdentifier.infraId,
                                                                                                                                                                                      false,
                                                                                                                                                                                      false)));
        }

        /**
         * An API deployer deployment is found by node and deployment_id within the API deployer
         * deployment blueprint.
         */
        @Override
        public void visit(DSSAPIDeployerDeploymentIdentifier apiDeployerDeploymentIdentifier) {
            // The deployment ID field name "deployment_id" is shared with project deployer
            // deployments, so the single blueprint listed here is what separates the two kinds.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(apiDeployerDeploymentIdentifier.nodeId,
                                                                                     Collections.singletonList(SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT),
                                                                                     Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_API_DEPLOYER_DEPLOYMENT_ID,
                                                                                                                                                                                      apiDeployerDeploymentIdentifier.deploymentId,
                                                                                                                                                                                      false,
                                                                                                                                                                                      false)));
        }

        /**
         * A project deployer infrastructure is found by node and infrastructure_id within the
         * project deployer infrastructure blueprint.
         */
        @Override
        public void visit(DSSProjectDeployerInfraIdentifier projectDeployerInfraIdentifier) {
            // Mirrors the API deployer infrastructure visit with the project deployer blueprint;
            // the infrastructure ID field name is the same in both.
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(projectDeployerInfraIdentifier.nodeId,
                                                                                     Collections.singletonList(SystemProvidedConstants.PROJECT_DEPLOYER_INFRA),
                                                                                     Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_PROJECT_DEPLOYER_INFRA_ID,
                                                                                                                                                                                      projectDeployerInfraIdentifier.infraId,
                                                                                                                                                                                      false,
                                                                                                                                                                                      false)));
        }

        /**
         * A project deployer deployment is found by node and deployment_id within the project
         * deployer deployment blueprint.
         */
        @Override
        public void visit(DSSProjectDeployerDeploymentIdentifier projectDeployerDeploymentIdentifier) {
            // Mirrors the API deployer deployment visit; for node "n1" and deployment "d1" the
            // list is [blueprints {project deployer deployment}, node_id equals "n1",
            // deployment_id equals "d1"].
            artifactFilters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(projectDeployerDeploymentIdentifier.nodeId,
                                                                                     Collections.singletonList(SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT),
                                                                                     Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(DSSIntegrationConstants.KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID,
                                                                                                                                                                                      projectDeployerDeploymentIdentifier.deploymentId,
                                                                                                                                                                                      false,
                                                                                                                                                                                      false)));
        }
    }
}
