/*
 * Transactional persistence for blueprints and blueprint versions, built on DAOs. Each write
 * method first locks every record it may touch: the blueprint, its role assignments and
 * permissions, the version, its trace, its signoff configurations, and the migration paths that
 * reference it. It then validates, writes, and reads the record back through getMandatory so the
 * caller receives the stored, enriched form. Each version has a companion trace record holding its
 * status and originVersionId. Creation writes both records and deletion removes both. The
 * danger-zone check refuses to save or delete a version that still has attached artifacts unless
 * the caller has accepted that.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.migrator.IArtifactMigrator;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IBlueprintRoleAssignmentsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.permissions.IBlueprintPermissionsDataService;
import com.daltetra.gh.core.services.signoff.ISignoffsDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintsDataService implements IBlueprintsDataService {

	@Autowired
	private IBlueprintDAO blueprintDAO;
	
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;
	
	@Autowired
    private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;
	
	@Autowired
	private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;
	
	@Autowired
	private IBlueprintRoleAssignmentsDataService blueprintRoleAssignmentsDataService;
	
	@Autowired
	private IBlueprintPermissionsDAO blueprintPermissionsDAO;
	
	@Autowired
	private IBlueprintPermissionsDataService blueprintPermissionsDataService;
	
	@Autowired
	private IArtifactsDataService artifactsDataService;
	
	@Autowired
	private IArtifactMigrator artifactMigrator;
	
	@Autowired
	ISignoffsConfigurationsDAO signoffsConfigurationsDAO; 
	
	@Autowired
	private ISignoffsDataService signoffsDataService;
	
	@Autowired
	private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO; 
	
	@Override
	@GHReadonlyTransaction
	public EnrichedBlueprint getBlueprint(String blueprintId) throws IOException {
		return blueprintDAO.getMandatory(blueprintId);
	}
	
	/**
	 * Same read as getBlueprint, but it goes through getOrNull for callers that handle an absent
	 * blueprint themselves.
	 */
	@Override
	@GHReadonlyTransaction
	public EnrichedBlueprint getBlueprintOrNull(String blueprintId) throws IOException {
		return blueprintDAO.getOrNull(blueprintId);
	}
	
	@Override
	@GHReadonlyTransaction
	public List<EnrichedBlueprint> listBlueprints() throws IOException {
		return blueprintDAO.list();
	}
	
	@Override    
	@GHWriteTransaction
	public EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean creation) throws IOException {		
		
		// Locks are taken before the write. The creation flag picks create over save, and the
		// blueprint is read back afterwards.
		lockBlueprint(blueprint.id);
		
		if (creation) {
			blueprintDAO.create(blueprint);
		} else {
			blueprintDAO.save(blueprint);
		}
		
		return blueprintDAO.getMandatory(blueprint.id);
	}
	
	@Override    
	@GHWriteTransaction
	public void deleteBlueprint(String blueprintId) throws IOException {		
		// Permissions and role assignments are removed, each only if it exists, before the
		// blueprint itself is deleted.
		lockBlueprint(blueprintId);
		
		if (blueprintPermissionsDAO.exists(blueprintId)) {
			blueprintPermissionsDataService.deleteBlueprintPermissions(blueprintId);
		}
		
		if (blueprintRoleAssignmentsDAO.exists(blueprintId)) {
			blueprintRoleAssignmentsDataService.deleteBlueprintRoleAssignments(blueprintId);
		}
		
		blueprintDAO.delete(blueprintId);
	}
	
	@Override
	@GHReadonlyTransaction
	public EnrichedBlueprintVersion getBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
		return blueprintVersionDAO.getMandatory(blueprintVersionId);
	}
	
	@Override
	@GHReadonlyTransaction
	@Nullable
	public EnrichedBlueprintVersion getBlueprintVersionOrNull(BlueprintVersionId blueprintVersionId) throws IOException {
		return blueprintVersionDAO.getOrNull(blueprintVersionId);
	}
	
	@Override
	@GHReadonlyTransaction
	public List<EnrichedBlueprintVersion> listBlueprintVersions() throws IOException {
		return blueprintVersionDAO.list();
	}
	
	@Override
	@GHReadonlyTransaction
	public List<EnrichedBlueprintVersion> listBlueprintVersionsByBlueprint(String blueprintId) throws IOException {
		return blueprintVersionDAO.listByBlueprint(blueprintId);
	}
	
	@Override
	@GHWriteTransaction
	public EnrichedBlueprintVersion createBlueprintVersion(BlueprintVersion blueprintVersion, @Nullable String originVersionId) throws IOException {		
		
		// Both the new version and, when one is given, its origin are locked before anything is
		// written.
		lockBlueprintVersion(blueprintVersion.id);
		
		if (StringUtils.isNotBlank(originVersionId)) {
			BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);

			lockBlueprintVersion(originBlueprintVersionId);
		}
		
		// Every new version starts in DRAFT, and its trace records where it was copied from. A
		// blank origin is stored as given.
		BlueprintVersionTrace blueprintVersionTrace = new BlueprintVersionTrace();
		blueprintVersionTrace.blueprintVersionId = blueprintVersion.id;
		blueprintVersionTrace.status = BlueprintVersionStatus.DRAFT;
		blueprintVersionTrace.originVersionId = originVersionId;
		
		// The version record is created before its trace, and both are written inside this
		// transaction.
		blueprintVersionDAO.create(blueprintVersion);
		blueprintVersionTraceDAO.create(blueprintVersionTrace);
		
		return blueprintVersionDAO.getMandatory(blueprintVersion.id);
	}
	
	@Override
	@GHWriteTransaction
	public EnrichedBlueprintVersion saveBlueprintVersion(BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException {		
		lockBlueprintVersion(blueprintVersion.id);
		
		BlueprintVersionTrace blueprintVersionTrace = blueprintVersionTraceDAO.getMandatory(blueprintVersion.id);
		
		// The origin is read from the stored trace, not from the argument, and is locked alongside
		// the version being saved.
		if (StringUtils.isNotBlank(blueprintVersionTrace.originVersionId)) {
			BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(
				blueprintVersionTrace.blueprintVersionId.blueprintId, blueprintVersionTrace.originVersionId);
			
			lockBlueprintVersion(originBlueprintVersionId);
		}
		
		// The danger check runs before any signoff is deleted, so a refused save changes nothing.
		checkDangerZone(blueprintVersion.id, dangerZoneAccepted);

		// Collects the step ids of the incoming definition. Signoff configurations and signoffs
		// tied to steps that are no longer listed are then removed before the version is saved.
		List<String> existingStepIds = blueprintVersion.workflowDefinition.stepDefinitions
				.stream()
				.map(stepDefinition -> stepDefinition.id)
				.collect(Collectors.toList());
		
		signoffsDataService.deleteSignoffConfigurationsForNonExistingSteps(blueprintVersion.id, existingStepIds);
		signoffsDataService.deleteSignoffsForNonExistingSteps(blueprintVersion.id, existingStepIds);
		
		blueprintVersionDAO.save(blueprintVersion);
		
		// Artifact migration runs after the new definition has been saved, inside the same write
		// transaction.
		artifactMigrator.migrateImpactedArtifacts(blueprintVersion.id);
		
		return blueprintVersionDAO.getMandatory(blueprintVersion.id);
	}		
	
	@Override
	@GHWriteTransaction
	public EnrichedBlueprintVersion updateBlueprintVersionStatus(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException {
		lockBlueprintVersion(blueprintVersionId);
		
		// Only the trace changes here. The version record is reloaded so the enriched result is
		// returned.
		BlueprintVersionTrace blueprintVersionTrace = blueprintVersionTraceDAO.getMandatory(blueprintVersionId);
		blueprintVersionTrace.status = blueprintVersionStatus;
		
		blueprintVersionTraceDAO.save(blueprintVersionTrace);

		return blueprintVersionDAO.getMandatory(blueprintVersionId);
	}
	
	@Override    
	@GHWriteTransaction
	public void deleteBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {		
		lockBlueprintVersion(blueprintVersionId);
		
		// Children are versions whose trace names this version as their origin. They are locked
		// before the danger check and before any write.
		List<BlueprintVersionTrace> children = blueprintVersionTraceDAO.listByOriginVersion(blueprintVersionId);
		
		for (BlueprintVersionTrace blueprintVersionTrace : children) {
			lockBlueprintVersion(blueprintVersionTrace.blueprintVersionId);
		}
		
		// Passing false means deletion is always refused while artifacts still reference this
		// version.
		checkDangerZone(blueprintVersionId, false);
		
		// Children are detached by clearing originVersionId, so no trace is left pointing at the
		// deleted version.
		for (BlueprintVersionTrace blueprintVersionTrace : blueprintVersionTraceDAO.listByOriginVersion(blueprintVersionId)) {
			blueprintVersionTrace.originVersionId = null;
			
			blueprintVersionTraceDAO.save(blueprintVersionTrace);
		}
		
		// Signoff configurations go first, then the trace, then the version itself.
		signoffsDataService.deleteSignoffConfigurationsByBlueprintVersion(blueprintVersionId);
		
		blueprintVersionTraceDAO.delete(blueprintVersionId);
		blueprintVersionDAO.delete(blueprintVersionId);
	}
	
	@Override
	@GHReadonlyTransaction
	public long countBlueprintVersionExistingArtifacts(BlueprintVersionId blueprintVersionId) throws IOException {
		// Counts artifacts across all artifact sources, filtered to this single blueprint version.
		return artifactsDataService.searchArtifactsCount(
				ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), 
				Collections.singletonList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionId)));
	}
	
	/**
	 * Locks the blueprint row together with its role-assignment and permission records, using the
	 * same blueprintId.
	 */
	private void lockBlueprint(String blueprintId) throws IOException {
		blueprintDAO.lock(blueprintId);
		
		blueprintRoleAssignmentsDAO.lock(blueprintId);
		blueprintPermissionsDAO.lock(blueprintId);
	}
	
	/**
	 * Always locks the parent blueprint first, then the version-level records, then each migration
	 * path that references the version. This keeps the locking order the same in every write
	 * method.
	 */
	private void lockBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
		lockBlueprint(blueprintVersionId.blueprintId);
		
		blueprintVersionDAO.lock(blueprintVersionId);
		blueprintVersionTraceDAO.lock(blueprintVersionId);
		
		signoffsConfigurationsDAO.lockByBlueprintVersion(blueprintVersionId);
		
		List<BlueprintVersionMigrationPath> relatedMigrations = 
			blueprintVersionMigrationPathDAO.listByRelatedBlueprintVersion(blueprintVersionId);
		
		for (BlueprintVersionMigrationPath migration : relatedMigrations) {
			blueprintVersionMigrationPathDAO.lock(migration.id);
		}
	}
	
	/**
	 * When accepted is true, no count is run at all. For example, with accepted false and 3
	 * attached artifacts, it throws a ValidationException that names the version id.
	 */
	private void checkDangerZone(BlueprintVersionId blueprintVersionId, boolean dangerZoneAccepted) throws IOException {
		if (!dangerZoneAccepted && countBlueprintVersionExistingArtifacts(blueprintVersionId) > 0) {
			throw new ValidationException("This blueprint version has existing artifacts attached to it: " + blueprintVersionId);
		}
	}
	
}
