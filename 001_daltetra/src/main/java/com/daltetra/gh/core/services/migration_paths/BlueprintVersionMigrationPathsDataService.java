/*
 * A thin layer over the migration path DAO, used by both the admin service and the artifact-level
 * service. Every method is marked @GHMandatoryTransaction and is reached from service methods that
 * carry @GHReadonlyTransaction or @GHWriteTransaction. Beyond passing calls on, it enforces two
 * rules: a stored ACTIVE path is overwritten only when the danger zone is accepted, and a status
 * can never be set to DRAFT. Each write re-reads the path by ID and returns that stored copy, not
 * the argument.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.utils.ValidatorUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionMigrationPathsDataService implements IBlueprintVersionMigrationPathsDataService {

    @Autowired
    private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO;

    @GHMandatoryTransaction
    @Override
    public BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(String migrationPathId) throws IOException {
        return blueprintVersionMigrationPathDAO.getMandatory(migrationPathId);
    }

    @GHMandatoryTransaction
    @Override
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths() throws IOException {
        return blueprintVersionMigrationPathDAO.list();
    }

    @GHMandatoryTransaction
    @Override
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprintVersionSource(
            BlueprintVersionId blueprintVersionIdSource) throws IOException {
        // Matches on the source version only; the artifact-level listing relies on this and
        // filters by status itself.
        return blueprintVersionMigrationPathDAO.listByRelatedBlueprintVersionSource(blueprintVersionIdSource);
    }

    @GHMandatoryTransaction
    @Override
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(
            BlueprintVersionId blueprintVersionId) throws IOException {
        return blueprintVersionMigrationPathDAO.listByRelatedBlueprintVersion(blueprintVersionId);
    }

    @GHMandatoryTransaction
    @Override
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprint(
            String blueprint) throws IOException {
        return blueprintVersionMigrationPathDAO.listByRelatedBlueprint(blueprint);
    }

    /**
     * Save a migration path; an active one is only saved when the danger zone is accepted.
     */
    @GHMandatoryTransaction
    @Override
    public BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(
            BlueprintVersionMigrationPath blueprintVersionMigrationPath, boolean dangerZoneAccepted) throws IOException {
        // The check reads the stored status by ID, not the status in the argument. With a stored
        // ACTIVE path and dangerZoneAccepted false, even saving a DRAFT copy is refused.
        checkDangerZone(blueprintVersionMigrationPath.id, dangerZoneAccepted);
        blueprintVersionMigrationPathDAO.save(blueprintVersionMigrationPath);
        // Returns the copy read back after saving, not the argument.
        return blueprintVersionMigrationPathDAO.getMandatory(blueprintVersionMigrationPath.id);
    }

    @GHMandatoryTransaction
    @Override
    public BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(
            BlueprintVersionMigrationPath blueprintVersionMigrationPath) throws IOException {
        // No duplicate check is made here; both callers that create paths first check the ID with
        // exists.
        blueprintVersionMigrationPathDAO.create(blueprintVersionMigrationPath);
        return blueprintVersionMigrationPathDAO.getMandatory(blueprintVersionMigrationPath.id);
    }

    /**
     * @param migrationPathId id of the migration path to delete
     */
    @GHMandatoryTransaction
    @Override
    public void deleteBlueprintVersionMigrationPath(String migrationPathId) throws IOException {
        blueprintVersionMigrationPathDAO.delete(migrationPathId);
    }

    @GHMandatoryTransaction
    @Override
    public BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(String blueprintVersionMigrationPathId,
                                                                                   BlueprintVersionMigrationPathStatus migrationPathStatus) throws IOException {
        BlueprintVersionMigrationPath migration = blueprintVersionMigrationPathDAO.getMandatory(blueprintVersionMigrationPathId);
        // Any status other than DRAFT passes, including the one already set. For example, DRAFT to
        // ACTIVE passes, while ACTIVE to DRAFT is refused.
        ValidatorUtils.validateThat(!Objects.equals(migrationPathStatus, BlueprintVersionMigrationPathStatus.DRAFT), "Cannot set a migration status back to draft");
        migration.status = migrationPathStatus;
        blueprintVersionMigrationPathDAO.save(migration);
        return blueprintVersionMigrationPathDAO.getMandatory(migration.id);
    }

    /**
     * Does nothing when the danger zone is accepted; otherwise it refuses the save if the stored
     * path is ACTIVE.
     */
    private void checkDangerZone(String migrationPathId, boolean dangerZoneAccepted) throws IOException {
        if (!dangerZoneAccepted) {
            if (isMigrationPathActive(migrationPathId)) {
                throw new ValidationException("This blueprint version migration path with ID `" + migrationPathId + "` is active");
            }
        }
    }

    private boolean isMigrationPathActive(String migrationPathId) throws IOException {
        return Objects.equals(blueprintVersionMigrationPathDAO.getMandatory(migrationPathId).status, BlueprintVersionMigrationPathStatus.ACTIVE);
    }
}
