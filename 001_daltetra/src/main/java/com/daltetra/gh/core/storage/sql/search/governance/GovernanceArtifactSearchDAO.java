/*
 * Computes which artifact ids automatic governance should run on, for one parent artifact, for a
 * single artifact, or for every project on the instance. Each query is built with Querydsl over
 * the artifacts and reference-relationship tables and a relational function that yields a parent's
 * child ids. Results come back as sets of ids, and Spring data-access failures are logged and
 * rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.search.governance;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QArtifactsChildrenToAutogovern;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationships;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.core.types.dsl.StringTemplate;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

@Repository
public class GovernanceArtifactSearchDAO extends AbstractPostgreSQLClient implements IGovernanceArtifactSearchDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.governance-artifact-search");

    @Override
    @GHMandatoryTransaction
    public Set<String> findChildrenArtifactIdsToRunAutoGovernanceOn(String parentArtifactId) throws IOException {
        try {
            // Calls the set-returning function with the parent id bound as a constant, reading its
            // artifact-id column.
            SQLQuery<String> query = sqlQueryFactory
                    .select(QArtifactsChildrenToAutogovern.artifactsChildrenToAutogovern.artifactId)
                    .from(QArtifactsChildrenToAutogovern.asRelationalFunctionCall(Expressions.constant(parentArtifactId)));
            // Copying into a HashSet drops any id the function returns more than once.
            return new HashSet<>(querydslJdbcTemplate.queryForList(query, String.class));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    @GHMandatoryTransaction
    public Set<String> findElementsFromArtifactToRunAutoGovernanceOn(Artifact artifact) throws IOException {
        // If artifact is not governed, then it only affects itself. Otherwise, we have to fetch all of its children.
        if (!GovernanceUtils.isGoverned(artifact)) {
            // Set.of gives an immutable singleton and throws if the id is null, while the governed
            // branch returns a mutable HashSet.
            return Set.of(artifact.id);
        }
        return findChildrenArtifactIdsToRunAutoGovernanceOn(artifact.id);
    }

    @Override
    @GHMandatoryTransaction
    public Set<String> findAllInstanceElementsToRunAutoGovernanceOn() throws IOException {
        logger.info("Fetching all governable items from instance");
        Set<String> elements = findAllGovernableItems();
        logger.info(String.format("Found %s governable items on instance", elements.size()));
        return elements;
    }

    /**
     * Yields, for each project, its own id if it has no governed_by relationship, else the ids the
     * child function returns for it.
     */
    private Set<String> findAllGovernableItems() throws IOException {
        try {
            // @formatter:off
            Path<Tuple> projectAlias = new PathBuilder<>(Tuple.class, "project");
            Path<String> extractedAlias = new PathBuilder<>(String.class, "extracted_id");

            // Reads the subquery's id column by reusing the artifacts table's column name, so the
            // two must stay the same.
            StringPath projectIdFromSubquery = Expressions.stringPath(projectAlias, ColumnMetadata.getName(QArtifacts.artifacts.artifactId));
            String governedBy = "governed_by";
            StringPath projectGovernedBy = Expressions.stringPath(projectAlias, governedBy);

            // Ungoverned project rows have a null governed_by, so the project id is kept and the
            // joined value is ignored.
            StringExpression ungovernedProjectOrGovernedProjectGovernableChildren = new CaseBuilder()
                    .when(projectGovernedBy.isNull())
                    .then(projectIdFromSubquery)
                    .otherwise(extractedAlias);

            // Reads the fieldId string from the relationshipData object of the relationship's JSON
            // column.
            StringTemplate referenceFieldId = Expressions.stringTemplate("{0}->'relationshipData'->>'fieldId'", QReferenceRelationships.referenceRelationships.referenceRelationshipJson);
            // The left join keeps projects without a governed_by relationship, with governed_by
            // null; the fieldId test sits in ON rather than WHERE so those rows survive.
            SQLQuery<Tuple> projectIdAndGovernanceStatus = sqlQueryFactory.select(QArtifacts.artifacts.artifactId, QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdTo.as(governedBy))
                    .from(QArtifacts.artifacts)
                    .leftJoin(QReferenceRelationships.referenceRelationships)
                    .on(QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdFrom.eq(QArtifacts.artifacts.artifactId)
                            .and(referenceFieldId.eq(governedBy)))
                    .where(QArtifacts.artifacts.artifactBlueprintId.eq(SystemProvidedConstants.DALTETRA_PROJECT.blueprintId));

            // Example: ungoverned P1 gives P1; governed P2 whose function returns C1 and C2 gives
            // C1 and C2; governed P3 with no children gets a null from the left join and is
            // dropped by the WHERE. The join runs only for governed rows, and DISTINCT removes
            // repeats, such as a project with two governed_by relationships.
            SQLQuery<String> governableItemsQuery = sqlQueryFactory.selectDistinct(ungovernedProjectOrGovernedProjectGovernableChildren)
                    .from(projectIdAndGovernanceStatus.as(projectAlias))
                    .leftJoin(QArtifactsChildrenToAutogovern.asRelationalFunctionCall(projectIdFromSubquery), extractedAlias)
                    .on(projectGovernedBy.isNotNull())
                    .where(ungovernedProjectOrGovernedProjectGovernableChildren.isNotNull());
            // @formatter:on
            return new HashSet<>(querydslJdbcTemplate.queryForList(governableItemsQuery, String.class));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
