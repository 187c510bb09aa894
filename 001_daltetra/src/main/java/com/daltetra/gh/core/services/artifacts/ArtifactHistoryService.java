/*
 * Serves the read side of artifact history: artifact snapshots at chosen timestamps, a paged
 * timeline of history actions grouped by action id, and the list of fields that have history for
 * one artifact. The two batch methods check governance read licensing first. They then stream data
 * from the history and artifact data services while a blueprint-version context and a user-roles
 * cache context are attached. Each stored snapshot becomes a UI artifact only after read checks
 * that use permissions computed from the artifact's current state, or from its last known state
 * when it no longer exists. A permission failure becomes a Left value of Either for that item and
 * does not abort the call. An IOException raised inside a lambda is wrapped in
 * UncheckedIOException and unwrapped back to IOException before it leaves a public method.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;
import com.daltetra.gh.core.models.history.artifact.ArtifactFullHistoryAction;
import com.daltetra.gh.core.models.history.blueprint.UIHistoryFieldSearchResult;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchConfig;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchQuery;
import com.daltetra.gh.core.models.history.timeline.TimelinePagination;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactAtTimestamp;
import com.daltetra.gh.core.models.ui.UIArtifactAtTimestampException;
import com.daltetra.gh.core.models.ui.UIArtifactException;
import com.daltetra.gh.core.models.ui.UIDiff;
import com.daltetra.gh.core.models.ui.UIHistoryEntries;
import com.daltetra.gh.core.models.ui.UIHistoryEntriesGroupedByAction;
import com.daltetra.gh.core.models.ui.UIHistoryEntry.UIArtifactHistoryEntry;
import com.daltetra.gh.core.services.artifacts.context.EnrichedBlueprintVersionContext;
import com.daltetra.gh.core.services.history.IArtifactHistoryDiffService;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.services.mappers.IUIModelsMapperService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.PermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactHistoryService implements IArtifactHistoryService {

	@Autowired
	private IArtifactsService artifactsService;

	@Autowired
	private IHistoryDataService historyDataService;

	@Autowired
	private IArtifactHistoryDiffService artifactHistoryDiffService;

	@Autowired
	private IArtifactsDataService artifactsDataService;

	@Autowired
	private IUIModelsMapperService uiModelsMapperService;

	@Autowired
	private ICheckPermissionsService checkPermissionsService;

	@Autowired
	private PermissionsService permissionsService;

	@Autowired
	private LicenseEnforcementService licenseEnforcementService;

	/**
	 * Builds the assigned roles and permissions context from the current artifact, which may be
	 * null, and a supplier of the artifact's last known snapshot.
	 */
	@Autowired
	private IArtifactHistoryAwareService artifactHistoryAwareService;

	@GHReadonlyTransaction
	@Override
	public List<Either<UIArtifactAtTimestampException, UIArtifactAtTimestamp>> getArtifactsAtTimestampOrExceptions(
			AuthCtx authCtx, Map<Long, Set<String>> timestampsToArtifactIds)
			throws IOException, DKUSecurityException {
		// The keys of the input map are timestamps and the values are the artifact ids wanted at
		// each timestamp.
		licenseEnforcementService.checkReadGovernAllowed(authCtx);

		// The union of ids across all timestamps, so the current state of each artifact is
		// searched once however many timestamps ask for it.
		Collection<String> artifactIds = timestampsToArtifactIds.values()
				.stream().flatMap(Collection::stream).collect(Collectors.toSet());

		// The two contexts and the search stream are resources of one try block, so the language
		// closes them in reverse order when the block exits, even on an exception.
		try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer _1 = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne();
				UserRolesCacheContext.ContextContainer _2 = UserRolesCacheContext.attachNewContext();
				Stream<EnrichedArtifact> searchStream = artifactsDataService.searchArtifactsStream(
						ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
						Lists.newArrayList(
								ArtifactFilter.ArtifactsArtifactFilter.build(Lists.newArrayList(artifactIds))),
						null, null)) {
			// An artifact that no longer exists is missing from this map, so the lookup below
			// returns null and the mapper is given only the lookup of its last known snapshot.
			Map<String, EnrichedArtifact> currentEnrichedArtifactsMap = searchStream
					.collect(Collectors.toMap(enrichedArtifact -> enrichedArtifact.artifact.id, Function.identity()));

			List<Either<UIArtifactAtTimestampException, UIArtifactAtTimestamp>> eithers = new ArrayList<>();
			for (Map.Entry<Long, Set<String>> timestampToArtifactIds: timestampsToArtifactIds.entrySet()) {
				long timestamp = timestampToArtifactIds.getKey();
				Set<String> artifactIdsForTimestamp = timestampToArtifactIds.getValue();
				List<EnrichedArtifactWithoutPermissions> artifactsAtTimestamp = historyDataService.listArtifactsAtTimestamp(
						Lists.newArrayList(artifactIdsForTimestamp), timestamp);

				for (EnrichedArtifactWithoutPermissions enrichedArtifactAtTimestamp: artifactsAtTimestamp) {
					EnrichedArtifact currentEnrichedArtifact = currentEnrichedArtifactsMap.get(enrichedArtifactAtTimestamp.artifact.id);
					// A DKUSecurityException from the read check comes back as a Left, while an
					// IOException comes out wrapped in UncheckedIOException and is handled by the
					// catch at the end.
					Either<UIArtifactException, UIArtifact> uiArtifactExceptionUIArtifactEither = mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx, enrichedArtifactAtTimestamp, currentEnrichedArtifact);
					Either<UIArtifactAtTimestampException, UIArtifactAtTimestamp> uiArtifactExceptionUIArtifactAtTimestampEither;
					// Re-wraps the per-artifact result so both sides carry the timestamp they were
					// asked for.
					if (uiArtifactExceptionUIArtifactEither.isRight()) {
						uiArtifactExceptionUIArtifactAtTimestampEither = Either.right(UIArtifactAtTimestamp.build(uiArtifactExceptionUIArtifactEither.getRight(), timestamp));
					} else {
						uiArtifactExceptionUIArtifactAtTimestampEither = Either.left(
								UIArtifactAtTimestampException.build(uiArtifactExceptionUIArtifactEither.getLeft().artifactId, timestamp, uiArtifactExceptionUIArtifactEither.getLeft().exception));
					}
					eithers.add(uiArtifactExceptionUIArtifactAtTimestampEither);
				}

				// Requested ids that history returned no snapshot for; for example, asking for {a,
				// b, c} at timestamp 1000 when only a and c come back gives b a Left holding a
				// NotFoundException. These misses follow the found entries of the same timestamp
				// in the result list.
				HashSet<String> misses = new HashSet<>(artifactIdsForTimestamp);
				misses.removeAll(artifactsAtTimestamp.stream().map(enrichedArtifact -> enrichedArtifact.artifact.id).collect(Collectors.toSet()));
				for (String missArtifactId: misses) {
					eithers.add(Either.left(
							UIArtifactAtTimestampException.build(missArtifactId, timestamp,
									new NotFoundException("Artifact item " + missArtifactId + " does not exist at timestamp " + timestamp)
							)));
				}
			}

			return eithers;
		} catch (UncheckedIOException e) {
			// Restores the checked IOException that the helper methods had to wrap so it could
			// cross lambda and Either boundaries.
			throw e.getCause();
		}
	}

	@GHReadonlyTransaction
	@Override
	public UIHistoryEntries getArtifactHistoryEntries(AuthCtx authCtx, ArtifactTimelineSearchQuery artifactTimelineSearchQuery)
			throws IOException, DKUSecurityException {
		licenseEnforcementService.checkReadGovernAllowed(authCtx);
		// Only the search config is required; a missing pagination object is replaced by a default
		// one.
		ValidatorUtils.validateThat(
				artifactTimelineSearchQuery.timelineSearchConfig != null,
				"Timeline search config can not be null");

		ArtifactTimelineSearchConfig searchConfig = artifactTimelineSearchQuery.timelineSearchConfig;
		TimelinePagination timelinePagination = Objects.requireNonNullElse(artifactTimelineSearchQuery.timelinePagination,
				new TimelinePagination());

		boolean hasFilterOnActionId = searchConfig.actionId != null;

		// If filtered by action ID, we just need one page with that action
		if (hasFilterOnActionId) {
			// This writes into the pagination object of the query when the caller supplied one.
			timelinePagination.pageSize = 1;
		}
		// A null or non-positive page size falls back to the default; for example, pageSize 0
		// becomes DEFAULT_PAGE_SIZE. The entries-per-action cap is handled the same way below.
		if (timelinePagination.pageSize == null || timelinePagination.pageSize <= 0) {
			timelinePagination.pageSize = TimelinePagination.DEFAULT_PAGE_SIZE;
		}
		if (timelinePagination.maxEntriesPerAction == null || timelinePagination.maxEntriesPerAction <= 0) {
			timelinePagination.maxEntriesPerAction = TimelinePagination.DEFAULT_MAX_ENTRIES_PER_ACTION;
		}

		// A cache that lives for one call and is keyed by artifact id, so roles, permissions and
		// the last known blueprint version are computed once per artifact even when many history
		// entries touch it. Its size is capped by a platform parameter that defaults to 5000. A
		// loader failure reaches getUnchecked callers wrapped in UncheckedExecutionException.
		LoadingCache<String, AssignedRolesAndPermissionsAndLastKnownArtifactBlueprintVersion>
				assignedRolesAndPermissionsAndArtifactCache = CacheBuilder.newBuilder()
				.maximumSize(DKUApp.getParams().getIntParam("dku.govern.timeline.permissions-cache-size", 5000))
				.build(CacheLoader.from(artifactId -> computeCurrentAssignedRolesAndPermissionsCtxAndArtifact_UncheckedIOException(authCtx, (String) artifactId)));

		try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer _1 = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne();
				UserRolesCacheContext.ContextContainer _2 = UserRolesCacheContext.attachNewContext();
				Stream<ArtifactAndHistoryActionEntry> artifactHistoryActionStream =
						historyDataService.searchPartialArtifactHistoryStream(searchConfig, timelinePagination)) {

			// Given to the grouping step so that entries of artifacts the user cannot read are
			// dropped before they count toward any cap.
			Predicate<ArtifactAndHistoryActionEntry> userHasArtifactReadPermission = (artifactHistoryAction) -> {
				AssignedRolesAndPermissionsAndLastKnownArtifactBlueprintVersion currentAssignedRolesAndPermissionsAndArtifact =
						assignedRolesAndPermissionsAndArtifactCache.getUnchecked(artifactHistoryAction.artifactId);

				return checkPermissionsService.hasArtifactReadPermission_NoLicenseCheck(
						currentAssignedRolesAndPermissionsAndArtifact.assignedRolesAndPermissionsCtx.effectivePermissionsItem);
			};

			// Each action is capped at one more entry than maxEntriesPerAction; that extra entry
			// only shows whether the action has more entries to page through.
			List<UIHistoryEntriesGroupedByAction> uiHistoryEntriesGroupedByActions =
					ArtifactAndHistoryActionGroupingByActionId.groupedByActionIdAndCappedToMaxEntriesPerAction(
									artifactHistoryActionStream, timelinePagination.maxEntriesPerAction + 1,
									userHasArtifactReadPermission
					)
					.map(partialHistoryActionGroupedByAction -> {
						// Loads the full history of the action for the kept artifact ids and
						// applies the field-level and blueprint-version rules, with the same cap
						// of one extra entry.
						List<UIArtifactHistoryEntry> uiArtifactHistoryEntries =
								getFilteredUIArtifactHistoryEntries_UncheckedIOException(authCtx,
										partialHistoryActionGroupedByAction.actionId,
										partialHistoryActionGroupedByAction
												.actionEntries.stream()
												.map(action -> action.artifactId)
												.collect(Collectors.toList()),
										searchConfig.fieldIds, timelinePagination.maxEntriesPerAction + 1,
										assignedRolesAndPermissionsAndArtifactCache
								);

						UIHistoryEntriesGroupedByAction result = null;
						// An action whose entries were all filtered out maps to null and is
						// dropped by the filter below, so it does not take a slot on the page.
						if (CollectionUtils.isNotEmpty(uiArtifactHistoryEntries)) {
							result = new UIHistoryEntriesGroupedByAction();
							result.actionId = partialHistoryActionGroupedByAction.actionId;
							// For example, with maxEntriesPerAction 10 and 11 entries returned, 10
							// are kept and hasNextPage becomes true; with exactly 10 it stays
							// false.
							result.historyEntries.addAll(uiArtifactHistoryEntries.subList(0,
									Math.min(uiArtifactHistoryEntries.size(), timelinePagination.maxEntriesPerAction)));
							result.hasNextPage = uiArtifactHistoryEntries.size() > timelinePagination.maxEntriesPerAction;
						}
						return result;
					})
					.filter(Objects::nonNull)
					.limit(hasFilterOnActionId
							? 1 : timelinePagination.pageSize + 1) // Fetch one more to check if there's another page
					.collect(Collectors.toList());

			// Keep at most pageSize groups; the extra fetched one only signals a next page
			UIHistoryEntries uiHistoryEntries = new UIHistoryEntries();
			uiHistoryEntries.historyEntriesGroupedByActions.addAll(
					uiHistoryEntriesGroupedByActions.subList(0,
							Math.min(uiHistoryEntriesGroupedByActions.size(), timelinePagination.pageSize)));
			// For example, with pageSize 20 and 21 groups collected, 20 are returned and
			// hasNextPage is true; with 20 or fewer it is false.
			uiHistoryEntries.hasNextPage =
					// If searching by action ID, set "hasNextPage" to false
					hasFilterOnActionId ? false
							: uiHistoryEntriesGroupedByActions.size() > timelinePagination.pageSize;

			return uiHistoryEntries;

		} catch (UncheckedExecutionException cacheException) {
			// Cache loader failures arrive here. An UncheckedIOException cause is unwrapped to its
			// IOException, other unchecked causes are rethrown as they are, and a checked cause
			// leaves still inside the cache exception.
			Throwable cause = cacheException.getCause();
			if (cause instanceof UncheckedIOException) {
				throw ((UncheckedIOException) cause).getCause();
			}

			Throwables.throwIfUnchecked(cause);
			throw cacheException;
		} catch (UncheckedIOException e) {
			// Catches IOExceptions wrapped outside the cache loader, for example by the history
			// loading helper.
			throw e.getCause();
		}
	}

	/**
	 * Returns at most maxEntries UI history entries of one action for the given artifacts, with
	 * before, after and diff filled only where the user may see them. It throws
	 * UncheckedIOException so that it can be called from a stream lambda.
	 */
	private List<UIArtifactHistoryEntry> getFilteredUIArtifactHistoryEntries_UncheckedIOException(
			AuthCtx authCtx,
			long actionId,
			List<String> artifactIds,
			@Nullable List<String> fieldIds,
			int maxEntries,
			LoadingCache<String, AssignedRolesAndPermissionsAndLastKnownArtifactBlueprintVersion> artifactIdToAssignedRolesAndPermissionsAndArtifactCache) {
		try {
			try (Stream<ArtifactFullHistoryAction> artifactsHistoryOfActionStream = historyDataService.listArtifactsHistoryOfAction(
					actionId, artifactIds)) {

				Stream<UIArtifactHistoryEntry> uiArtifactHistoryEntriesStream =
						artifactsHistoryOfActionStream
								.filter(artifactFullHistoryAction -> {
									// Entries flagged isForeignRevisionsOnly whose before and
									// after snapshots are JSON-equal show no change, so they are
									// dropped.
									boolean shouldBeHidden = artifactFullHistoryAction.isForeignRevisionsOnly && JSON.jsonEquals(artifactFullHistoryAction.after, artifactFullHistoryAction.before);
									return !shouldBeHidden;
								})
								.map(artifactFullHistoryAction -> {
									// The entry starts with only the action metadata; the
									// snapshots and the diff are added below when the checks pass,
									// so a withheld entry still appears on the timeline without
									// content.
									UIArtifactHistoryEntry historyEntry = UIArtifactHistoryEntry.build(
											artifactFullHistoryAction.actionId, artifactFullHistoryAction.actionUser,
											artifactFullHistoryAction.timestamp, artifactFullHistoryAction.actionType);
									// The after snapshot is preferred, and the before snapshot is
									// used when there is none; it supplies the artifact id for the
									// cache and the blueprint version to compare. With neither,
									// only the metadata entry is returned.
									EnrichedArtifactWithoutPermissions bpvRestrictionCheckingEnrichedArtifact =
											Optional.ofNullable(artifactFullHistoryAction.after).orElse(artifactFullHistoryAction.before);
									if (bpvRestrictionCheckingEnrichedArtifact == null) {
										return historyEntry;
									}
									AssignedRolesAndPermissionsAndLastKnownArtifactBlueprintVersion currentAssignedRolesAndPermissionsAndArtifact =
											artifactIdToAssignedRolesAndPermissionsAndArtifactCache.getUnchecked(bpvRestrictionCheckingEnrichedArtifact.artifact.id);

									// Users without admin permission see only snapshots recorded
									// on the artifact's current blueprint version, or its last
									// known one when it was deleted. For example, a snapshot on
									// version v1 of an artifact now on v2 yields a metadata-only
									// entry. Because of the short-circuit, the last known version
									// is resolved only for users who are not admins.
									if (!checkPermissionsService.hasArtifactAdminPermission_NoLicenseCheck(
											currentAssignedRolesAndPermissionsAndArtifact.assignedRolesAndPermissionsCtx.effectivePermissionsItem) &&
											!Objects.equals(
													bpvRestrictionCheckingEnrichedArtifact.blueprintVersion.id,
													currentAssignedRolesAndPermissionsAndArtifact.lastKnownArtifactBlueprintVersionSupplier
															.get().id)) {
										return historyEntry;
									}

									if (artifactFullHistoryAction.after != null) {
										// A failed read check leaves after null instead of failing
										// the whole entry.
										Either<UIArtifactException, UIArtifact> uiArtifactExceptionUIArtifactEither = mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(
												authCtx, artifactFullHistoryAction.after,
												currentAssignedRolesAndPermissionsAndArtifact.assignedRolesAndPermissionsCtx);
										historyEntry.after =
												uiArtifactExceptionUIArtifactEither.isRight()
														? uiArtifactExceptionUIArtifactEither.getRight() : null;

									}
									if (artifactFullHistoryAction.before != null) {
										Either<UIArtifactException, UIArtifact> uiArtifactExceptionUIArtifactEither = mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(
												authCtx, artifactFullHistoryAction.before,
												currentAssignedRolesAndPermissionsAndArtifact.assignedRolesAndPermissionsCtx);
										historyEntry.before =
												uiArtifactExceptionUIArtifactEither.isRight()
														? uiArtifactExceptionUIArtifactEither.getRight() : null;
									}
									// When both sides are readable, the diff is the change from
									// before to after. When only after is readable, the creation
									// diff is used. When only before is readable, no diff is set.
									if (historyEntry.before != null && historyEntry.after != null) {
										historyEntry.diff = artifactHistoryDiffService.computeDiff(
												historyEntry.after, historyEntry.before);
									} else if (historyEntry.after != null) { // CREATE
										historyEntry.diff = artifactHistoryDiffService.computeCreationDiff(historyEntry.after);
									}
									return historyEntry;
								});

				// With a field filter, an entry keeps only the diffs whose path equals a requested
				// field id; the workflow prefix id also matches every path that starts with it. An
				// entry left with no matching diff becomes null.
				if (CollectionUtils.isNotEmpty(fieldIds)) {
					uiArtifactHistoryEntriesStream = uiArtifactHistoryEntriesStream.map(uiArtifactHistoryEntry -> {
						List<UIDiff> filteredDiffs = new ArrayList<>();
						for (UIDiff diff : uiArtifactHistoryEntry.diff) {
							for (String fieldId : fieldIds) {
								if (diff.path.equals(fieldId)
										|| (fieldId.equals(UIDiff.DiffPath.ARTIFACT_WORKFLOW_PREFIX.toString()) && diff.path.startsWith(fieldId))) {
									filteredDiffs.add(diff);
								}
							}
						}
						if (filteredDiffs.isEmpty()) {
							return null;
						}
						uiArtifactHistoryEntry.diff = filteredDiffs;
						return uiArtifactHistoryEntry;
					});
				}

				// Nulls are removed before the limit, so entries emptied by the field filter do
				// not use up the maxEntries cap.
				return uiArtifactHistoryEntriesStream
						.filter(Objects::nonNull)
						.limit(maxEntries)
						.collect(Collectors.toList());
			}
		} catch (IOException e) {
			// Covers IOExceptions from opening or closing the history stream; the public caller
			// converts them back to IOException.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Cache loader for one artifact id. It returns the roles and permissions context and a lazy
	 * supplier of the blueprint version to compare snapshots against.
	 */
	private AssignedRolesAndPermissionsAndLastKnownArtifactBlueprintVersion computeCurrentAssignedRolesAndPermissionsCtxAndArtifact_UncheckedIOException(
			AuthCtx authCtx, String artifactId) {
		try {
			// This is null when the artifact no longer exists, and then permissions and the
			// blueprint version come from the last known snapshot.
			EnrichedArtifact currentEnrichedArtifact = artifactsDataService.getArtifactOrNull(artifactId);
			// The memoized supplier reads history at most once per artifact, and only if something
			// asks for the last known snapshot. The permission computation and the
			// blueprint-version supplier both go through it.
			Supplier<EnrichedArtifactWithoutPermissions> lastKnownEnrichedArtifactSupplier = Suppliers.memoize(() -> {
				try {
					return historyDataService.getLastKnownEnrichedArtifact(artifactId);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			})::get;

			// The current blueprint version wins; the last known snapshot is read only for an
			// artifact that no longer exists.
			Supplier<BlueprintVersion> lastKnownArtifactBlueprintVersionSupplier = () ->
					currentEnrichedArtifact != null ?
							currentEnrichedArtifact.blueprintVersion
							: lastKnownEnrichedArtifactSupplier.get().blueprintVersion;

			return new AssignedRolesAndPermissionsAndLastKnownArtifactBlueprintVersion(
					artifactHistoryAwareService.computeAssignedRolesAndPermissionsCtx(authCtx, currentEnrichedArtifact,
							lastKnownEnrichedArtifactSupplier::get),
					lastKnownArtifactBlueprintVersionSupplier
			);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The value held in the per-call cache; the blueprint version stays behind a supplier so that
	 * the history lookup runs only when a non-admin check needs it.
	 */
	private static class AssignedRolesAndPermissionsAndLastKnownArtifactBlueprintVersion {
		private final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
		private final Supplier<BlueprintVersion> lastKnownArtifactBlueprintVersionSupplier;

		private AssignedRolesAndPermissionsAndLastKnownArtifactBlueprintVersion(
				AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
				Supplier<BlueprintVersion> lastKnownArtifactBlueprintVersionSupplier) {
			this.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
			this.lastKnownArtifactBlueprintVersionSupplier = lastKnownArtifactBlueprintVersionSupplier;
		}
	}

	@GHReadonlyTransaction
	@Override
	public UIHistoryFieldSearchResult getArtifactHistoryFields(AuthCtx authCtx, String artifactId)
			throws IOException, DKUSecurityException {
		// The current UI artifact, fetched with this auth context, supplies both the permissions
		// context and the blueprint version used to filter fields.
		UIArtifact uiArtifact = artifactsService.getArtifact(authCtx, artifactId);
		try (Stream<HistoryField> artifactHistoryFieldsStream = historyDataService.getArtifactHistoryFields(artifactId)) {
			List<HistoryField> historyFields = artifactHistoryFieldsStream
					.filter(historyField -> {
						// Admins see every field that has history. Other users see only fields
						// recorded under the artifact's current blueprint version that they may
						// read; fields from other versions are hidden.
						if (checkPermissionsService.hasArtifactAdminPermission_NoLicenseCheck(
								uiArtifact.assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
							return true;
						}
						if (Objects.equals(historyField.blueprintVersionId, uiArtifact.blueprintVersion.id)) {
							return checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(
									uiArtifact.assignedRolesAndPermissionsCtx.effectivePermissionsItem,
									historyField.fieldId);
						}
						return false;
					})
					.collect(Collectors.toList());
			return UIHistoryFieldSearchResult.build(historyFields, false);
		}
	}

	/**
	 * Computes permissions from the current artifact, or from the last known snapshot when current
	 * is null, and then maps the snapshot with the overload below.
	 */
	private Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(
			AuthCtx authCtx,
			EnrichedArtifactWithoutPermissions enrichedArtifactAtTimestamp, @Nullable EnrichedArtifact currentEnrichedArtifact) {

		try {
			AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx =
					artifactHistoryAwareService.computeAssignedRolesAndPermissionsCtx(
							authCtx, currentEnrichedArtifact,
							() -> {
								try {
									return historyDataService.getLastKnownEnrichedArtifact(enrichedArtifactAtTimestamp.artifact.id);
								} catch (Throwable thrown) {
									// Lets the supplier rethrow the checked exception from the
									// history lookup unchanged, because a Supplier cannot declare
									// it; an IOException that escapes lands in the catch below and
									// is wrapped.
									throw sneakyThrow(thrown);
								}
							});
			return mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(
					authCtx, enrichedArtifactAtTimestamp, assignedRolesAndPermissionsCtx);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(
			AuthCtx authCtx, EnrichedArtifactWithoutPermissions enrichedArtifactAtTimestamp,
			AssignedRolesAndPermissionsCtx currentAssignedRolesAndPermissionsCtx) {
		try {
			// The read check and the mapping are done in one call; a DKUSecurityException from it
			// becomes a Left carrying the artifact id, and an IOException is wrapped as unchecked.
			return Either.right(uiModelsMapperService.checkReadAndMapEnrichedArtifactToUIArtifact(
					permissionsService.isGovernArchitect(authCtx),
					currentAssignedRolesAndPermissionsCtx,
					enrichedArtifactAtTimestamp, null));
		} catch (DKUSecurityException e) {
			return Either.left(UIArtifactException.build(enrichedArtifactAtTimestamp.artifact.id, e));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable is unchecked and erased, so the original throwable is
		// thrown as it is. The RuntimeException return type lets callers write throw
		// sneakyThrow(e) so the compiler sees that the path ends.
		throw (T) thrown;
	}
}
