/*
 * Converts artifact search results into DSS containers, and a project container into a tree of
 * artifact ids. Two mappers compare each result's blueprint id with system blueprint constants and
 * put the artifact into the matching container slot. The third mapper flattens a project container
 * into a DaltetraSourceProject, and nests saved-model versions under their saved model through the
 * version's daltetra_saved_model field. All methods are static and keep no state, so they can be
 * called in any order.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DSSIntegrationUtils {

    /**
     * The add calls run in the order of the input list. StringUtils.equals treats nulls as values,
     * so a null blueprint id matches no constant and that artifact is skipped.
     */
    public static DSSProjectArtifactsContainer mapSearchResultToDSSContainer(List<EnrichedArtifact> enrichedArtifacts) {
        DSSProjectArtifactsContainer existingArtifacts = new DSSProjectArtifactsContainer();
        // Each artifact is placed in the container slot matching its blueprint; other blueprints are ignored.
        enrichedArtifacts.forEach(ea -> {
            // The project slot holds one artifact, and setProject runs once for each project
            // artifact in the list.
            if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_PROJECT.blueprintId)) {
                existingArtifacts.setProject(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_BUNDLE.blueprintId)) {
                existingArtifacts.addBundle(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_DATASET.blueprintId)) {
                existingArtifacts.addDataset(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId)) {
                existingArtifacts.addSavedModel(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE.blueprintId)) {
                existingArtifacts.addRetrievableKnowledge(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.blueprintId)) {
                existingArtifacts.addSavedModelVersion(ea.artifact);
            }
        });

        return existingArtifacts;
    }

    /**
     * Builds the id tree from the container: the project id, sets of bundle, dataset and
     * retrievable-knowledge ids, and one source model per saved model with its version ids.
     */
    public static DaltetraSourceObjects.DaltetraSourceProject mapDSSProjectContainerToDaltetraObjectSources(DSSProjectArtifactsContainer container) {

        DaltetraSourceObjects.DaltetraSourceProject sourceProject = new DaltetraSourceObjects.DaltetraSourceProject();

        // Without a project in the container, projectSourceArtifactId is left at its default.
        if(container.getDSSProject() != null) {
            sourceProject.projectSourceArtifactId = container.getDSSProject().artifact.id;
        }

        // Collecting to sets removes duplicate artifact ids before they are added.
        sourceProject.daltetraBundlesArtifactsIds.addAll(container.getDSSBundles().values().stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet()));
        sourceProject.daltetraDatasetsArtifactsIds.addAll(container.getDSSDatasets().values().stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet()));
        Set<String> savedModelIds = container.getDSSSavedModels().values().stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet());

        // When no saved models were found, the versions are never grouped, so the result has no
        // source models even if versions exist.
        if(CollectionUtils.isNotEmpty(savedModelIds)) {

            // Versions without a daltetra_saved_model value are dropped before grouping, since
            // groupingBy throws on a null key; versions whose parent is not among the found saved
            // models are also left out below.
            Map<String, List<DSSArtifactContainer.DSSSavedModelVersionArtifactContainer>> modelVersionsByParent = container.getDSSSavedModelVersions().values().stream()
                .filter(dssArtifactContainer -> StringUtils.isNotBlank((String) dssArtifactContainer.artifact.fields.get("daltetra_saved_model")))
                .collect(Collectors.groupingBy(dssArtifactContainer -> (String) dssArtifactContainer.artifact.fields.get("daltetra_saved_model")));

            // The grouping key is the field value, matched against saved-model artifact ids. For
            // example, saved models {m1, m2} with versions v1 and v2 whose field is "m1" give m1
            // with {v1, v2} and m2 with an empty set.
            for (String savedModelId : savedModelIds) {
                DaltetraSourceObjects.DaltetraSourceModel sourceModel = new DaltetraSourceObjects.DaltetraSourceModel();
                sourceModel.modelSourceArtifactId = savedModelId;
                sourceModel.daltetraSourceModelVersionArtifactIds.addAll(modelVersionsByParent.getOrDefault(savedModelId, Collections.emptyList()).stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet()));
                sourceProject.daltetraSourceModels.add(sourceModel);
            }
        }

        // Retrievable knowledge ids are added whether or not saved models were present.
        sourceProject.daltetraSourceRetrievableKnowledges.addAll(container.getDSSRetrievableKnowledges().values().stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet()));

        return sourceProject;
    }

    /**
     * Works like mapSearchResultToDSSContainer, but for the four deployer blueprints. Results with
     * any other blueprint id are ignored.
     */
    public static DSSDeployerArtifactsContainer mapDeployerSearchResultToContainer(List<EnrichedArtifact> enrichedArtifacts) {
        DSSDeployerArtifactsContainer existingArtifacts = new DSSDeployerArtifactsContainer();
        enrichedArtifacts.forEach(ea -> {
            if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.API_DEPLOYER_INFRA.blueprintId)) {
                existingArtifacts.addAPIInfra(ea.artifact);
            } else if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.blueprintId)) {
                existingArtifacts.addProjectInfra(ea.artifact);
            } else if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.blueprintId)) {
                existingArtifacts.addAPIDeployment(ea.artifact);
            } else if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.blueprintId)) {
                existingArtifacts.addProjectDeployment(ea.artifact);
            }
        });
        return existingArtifacts;
    }

}
