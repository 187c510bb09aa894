/*
 * Builds the exported form of a blueprint version from an enriched version. It copies the version,
 * its origin version id and its sign-off configurations. It then drops sign-off users that are not
 * role-based, blanks the audit fields of those kept, and attaches migration paths only when some
 * are given. The enum lists the ways an import may treat migration paths.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

@UIModel
public class BlueprintVersionExport {
    public BlueprintVersion blueprintVersion;

    @UIModel
    public enum MigrationPathImportBehavior {FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION, IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION, IMPORT_WITHOUT_MIGRATIONS};

    @UINullable
    public String originVersionId;

    @UINullable
    public List<SignoffConfiguration> signoffsConfigurations;

    @UINullable
    public List<BlueprintVersionMigrationPath> migrationPaths;

    /**
     * The enriched version's sign-off objects are changed in place. The same configuration list is
     * assigned, then each group's users and each approvers list is replaced by a filtered list, so
     * the caller's enriched version changes too.
     */
    public static BlueprintVersionExport buildFromAndFilterUsers(EnrichedBlueprintVersion enrichedBlueprintVersion,
            List<BlueprintVersionMigrationPath> migrationPaths) {
        BlueprintVersionExport exBpv = new BlueprintVersionExport();
        exBpv.blueprintVersion = enrichedBlueprintVersion.blueprintVersion;
        exBpv.originVersionId = enrichedBlueprintVersion.blueprintVersionTrace.originVersionId;
        exBpv.signoffsConfigurations = enrichedBlueprintVersion.signoffsConfigurations;
        // A null or empty list skips the filtering. Inside a non-empty list, feedbackUsersGroups
        // and every users and approvers list must be non-null.
        if (CollectionUtils.isNotEmpty(exBpv.signoffsConfigurations)) {
            exBpv.signoffsConfigurations.forEach(signoffConfiguration -> {
                signoffConfiguration.feedbackUsersGroups
                        .forEach(signoffUsersGroup -> signoffUsersGroup.users = filterSignoffUsersForExport(signoffUsersGroup.users));
                signoffConfiguration.approvers = filterSignoffUsersForExport(signoffConfiguration.approvers);

            });
        }
        // A null or empty argument leaves migrationPaths null rather than an empty list.
        if (CollectionUtils.isNotEmpty(migrationPaths))
            exBpv.migrationPaths = migrationPaths;
        return exBpv;
    }

    /**
     * Keeps only users whose container is a RoleUsersContainer and blanks addedBy and addedOn on
     * each user kept. For example, three users of which one is role-based yield a one-element
     * list. The blanking runs through peek on the original user objects.
     */
    private static List<SignoffUser> filterSignoffUsersForExport(List<SignoffUser> toFilter) {
        return toFilter.stream().filter(user -> user.usersContainer instanceof RoleUsersContainer).peek(user -> {
            user.addedBy = "";
            user.addedOn = "";
        }).collect(Collectors.toList());
    }

}
