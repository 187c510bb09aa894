/*
 * Sorts search results into typed containers by blueprint, finds or replaces a DSS artifact's
 * container inside a project container, picks the Govern blueprint for a Daltetra artifact, and
 * flattens a project container into sets of artifact ids. Every method is static, and the only
 * state touched is the container passed in or built locally. mapSearchResultToDSSContainer,
 * addGovernArtifactToGovernContainer and mapDeployerSearchResultToContainer skip blueprints they
 * do not know. Methods that look up a container by artifact id throw ValidationException when that
 * id is absent.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.dss.GovernProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that sort Daltetra and Govern artifacts into typed containers by blueprint, and
 * map between a DSS artifact and the container that holds it.
 */
public class DSSIntegrationUtils {

    /**
     * Routes each artifact by its blueprint id. Artifacts whose blueprint matches none of the six
     * Daltetra kinds are dropped without error, and an empty list gives an empty container.
     */
    public static DSSProjectArtifactsContainer mapSearchResultToDSSContainer(List<EnrichedArtifact> enrichedArtifacts) {
        DSSProjectArtifactsContainer existingArtifacts = new DSSProjectArtifactsContainer();

        // Matching here compares ea.blueprint.id exactly with each constant's blueprintId, unlike
        // most other methods, which test the blueprint version id through matchBlueprint.
        enrichedArtifacts.forEach(ea -> {
            if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_PROJECT.blueprintId)) {
                existingArtifacts.setProject(ea.artifact, false);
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
     * Files one Govern artifact into the caller's container by its blueprint version id. The
     * project is assigned to a single field, so a later project match replaces an earlier one. The
     * other four kinds are appended to their collections, and an artifact matching none of them is
     * ignored.
     */
    public static void addGovernArtifactToGovernContainer(EnrichedArtifact ea, GovernProjectArtifactsContainer governArtifacts) {
        if (SystemProvidedConstants.GOVERN_PROJECT.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governProject = ea.artifact;
        } else if (SystemProvidedConstants.GOVERN_BUNDLE.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governBundles.add(ea.artifact);
        } else if (SystemProvidedConstants.GOVERN_DATASET.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governDatasets.add(ea.artifact);
        } else if (SystemProvidedConstants.GOVERN_MODEL.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governModels.add(ea.artifact);
        } else if (SystemProvidedConstants.GOVERN_MODEL_VERSION.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governModelVersions.add(ea.artifact);
        }
    }

    /**
     * Replaces the matching container with the result of cloneWith on it. Non-project kinds are
     * first looked up by artifact id, so an artifact not already held throws ValidationException.
     * The project branch uses the current project without comparing ids. An unmatched blueprint
     * version leaves the container unchanged.
     */
    public static void updateDSSArtifactInDSSContainer(Artifact artifact, DSSProjectArtifactsContainer dssArtifacts) {
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceProject(dssArtifacts.getDSSProject().cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId)) {
            // getExistingContainer runs before cloneWith and replaceBundle, so a missing bundle
            // throws before anything is replaced.
            dssArtifacts.replaceBundle(getExistingContainer(dssArtifacts.getDSSBundles().values(), artifact).cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceDataset(getExistingContainer(dssArtifacts.getDSSDatasets().values(), artifact).cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceSavedModel(getExistingContainer(dssArtifacts.getDSSSavedModels().values(), artifact).cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceRetrievableKnowledge(getExistingContainer(dssArtifacts.getDSSRetrievableKnowledges().values(), artifact).cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceSavedModelVersion(getExistingContainer(dssArtifacts.getDSSSavedModelVersions().values(), artifact).cloneWith(artifact));
        }
    }

    /**
     * Lookup counterpart of updateDSSArtifactInDSSContainer that returns the container itself.
     * Here an unknown blueprint version throws instead of being ignored.
     */
    public static DSSArtifactContainer<?> getDSSContainerFromDSSArtifact(Artifact artifact, DSSProjectArtifactsContainer dssArtifacts) {
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId)) {
            // The single project is wrapped in a one-element list so it goes through the same id
            // check as the other kinds; a project whose id differs from the artifact's throws.
            return getExistingContainer(Collections.singletonList(dssArtifacts.getDSSProject()), artifact);
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSBundles().values(), artifact);
        } else if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSDatasets().values(), artifact);
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSSavedModels().values(), artifact);
        } else if (SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSRetrievableKnowledges().values(), artifact);
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSSavedModelVersions().values(), artifact);
        } else {
            throw new ValidationException("Invalid BlueprintVersionId found for a Daltetra item with blueprint version ID `" +
                    artifact.blueprintVersionId + "` and artifact ID `" + artifact.id + "`");
        }
    }

    /**
     * Linear scan comparing artifact ids with StringUtils.equals. Because of findAny, if two
     * containers share an id, either may be returned. No match throws ValidationException naming
     * the id.
     */
    public static <T extends DSSArtifactContainer<T>> T getExistingContainer(Collection<T> targetList, Artifact artifact) {
        return targetList.stream()
                .filter(container -> StringUtils.equals(container.artifact.id, artifact.id))
                .findAny().orElseThrow(() -> new ValidationException("Can't find artifact " + artifact.id + " in existing artifacts"));
    }

    /**
     * Maps each Daltetra kind to its Govern counterpart, for example a dataset to GOVERN_DATASET.
     * Retrievable knowledge has no entry here and falls through to the exception.
     */
    public static String getDefaultGoverningBlueprintIdForDSSArtifact(EnrichedArtifact ea) {
        // Matching is on the blueprint version id, but the value returned is the Govern constant's
        // blueprintId.
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_PROJECT.blueprintId;
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_BUNDLE.blueprintId;
        } else if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_DATASET.blueprintId;
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_MODEL.blueprintId;
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId;
        }
        throw new ValidationException("Not default governing BlueprintVersionId found for " + ea.blueprintVersion.id);
    }

    public static boolean isGoverned(Artifact artifact) {
        // The field value is cast to String, and null, empty or whitespace-only values all count
        // as not governed.
        return StringUtils.isNotBlank((String) artifact.fields.get("governed_by"));
    }

    /**
     * Flattens a project container into artifact ids. Bundles, datasets and retrievable knowledges
     * are collected into sets first, so duplicate ids collapse. Each saved model becomes one
     * source model carrying the ids of its versions.
     */
    public static DaltetraSourceObjects.DaltetraSourceProject mapDSSProjectContainerToDaltetraObjectSources(DSSProjectArtifactsContainer container) {
        DaltetraSourceObjects.DaltetraSourceProject sourceProject = new DaltetraSourceObjects.DaltetraSourceProject();
        // A container without a project leaves projectSourceArtifactId unset, and the id sets
        // below are still filled.
        if (container.getDSSProject() != null) {
            sourceProject.projectSourceArtifactId = container.getDSSProject().artifact.id;
        }

        sourceProject.daltetraBundlesArtifactsIds.addAll(container
                .getDSSBundles().values().stream()
                .map(dssArtifactContainer -> dssArtifactContainer.artifact.id)
                .collect(Collectors.toSet()));

        sourceProject.daltetraDatasetsArtifactsIds.addAll(container
                .getDSSDatasets().values().stream()
                .map(dssArtifactContainer -> dssArtifactContainer.artifact.id)
                .collect(Collectors.toSet()));

        // Link models and versions together
        Set<String> savedModelIds = container.getDSSSavedModels().values().stream()
                .map(dssArtifactContainer -> dssArtifactContainer.artifact.id)
                .collect(Collectors.toSet());

        // With no saved models the version grouping is skipped entirely, so versions never reach
        // the result on their own.
        if (CollectionUtils.isNotEmpty(savedModelIds)) {
            // Versions are grouped by their "daltetra_saved_model" field. Versions with a blank or
            // missing parent are filtered first so that groupingBy never receives a null key.
            Map<String, List<DSSArtifactContainer.DSSSavedModelVersionArtifactContainer>> modelVersionsByParent = container
                    .getDSSSavedModelVersions().values().stream()
                    .filter(dssArtifactContainer -> StringUtils.isNotBlank((String) dssArtifactContainer.artifact.fields.get("daltetra_saved_model")))
                    .collect(Collectors.groupingBy(dssArtifactContainer -> (String) dssArtifactContainer.artifact.fields.get("daltetra_saved_model")));

            // Versions are attached only to a parent present in savedModelIds. Example: models
            // {m1} with version v1 under m1, v2 under m9 and v3 with a blank parent give one
            // source model m1 holding {v1}. v2 and v3 appear nowhere in the result.
            for (String savedModelId : savedModelIds) {
                DaltetraSourceObjects.DaltetraSourceModel sourceModel = new DaltetraSourceObjects.DaltetraSourceModel();
                sourceModel.modelSourceArtifactId = savedModelId;
                // A model with no versions gets an empty set through getOrDefault rather than a
                // null lookup.
                sourceModel.daltetraSourceModelVersionArtifactIds.addAll(modelVersionsByParent.getOrDefault(savedModelId, Collections.emptyList()).stream()
                        .map(dssArtifactContainer -> dssArtifactContainer.artifact.id)
                        .collect(Collectors.toSet()));
                sourceProject.daltetraSourceModels.add(sourceModel);
            }
        }

        sourceProject.daltetraSourceRetrievableKnowledges.addAll(container
                .getDSSRetrievableKnowledges().values().stream()
                .map(dssArtifactContainer -> dssArtifactContainer.artifact.id)
                .collect(Collectors.toSet()));

        return sourceProject;
    }

    /**
     * Same routing as mapSearchResultToDSSContainer for the four deployer kinds, by exact
     * blueprint id. Any other blueprint is dropped, and an empty list gives an empty container.
     */
    public static DSSDeployerArtifactsContainer mapDeployerSearchResultToContainer(List<EnrichedArtifact> enrichedArtifacts) {
        DSSDeployerArtifactsContainer existingArtifacts = new DSSDeployerArtifactsContainer();

        enrichedArtifacts.forEach(ea -> {
            if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.API_DEPLOYER_INFRA.blueprintId)) {
                existingArtifacts.addAPIInfra(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.blueprintId)) {
                existingArtifacts.addProjectInfra(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.blueprintId)) {
                existingArtifacts.addAPIDeployment(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.blueprintId)) {
                existingArtifacts.addProjectDeployment(ea.artifact);
            }
        });

        return existingArtifacts;
    }

}
