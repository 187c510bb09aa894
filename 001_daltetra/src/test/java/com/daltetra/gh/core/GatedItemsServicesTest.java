package com.daltetra.gh.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchQuery;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.subscriptions.Subscription.SubscriptionLevel;
import com.daltetra.gh.core.models.user_config.SavedArtifactFilterConfiguration;
import com.daltetra.gh.core.services.artifacts.IArtifactHistoryService;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.custom_pages.IAdminCustomPagesService;
import com.daltetra.gh.core.services.export.IExportService;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.core.services.user_config.IUserConfigurationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs whose UI endpoints the licence gate refuses (timeline and history, saved page filters, the
 * custom page export, listing uploaded files by ids) and the subscription rules behind the mails:
 * the services the server runs after the gate, with the context of a global admin API key (which
 * the profile check lets through) or of signed-in users.
 */
public class GatedItemsServicesTest {
    private static GovernServices s;
    private static AuthCtx key;

    @BeforeAll
    static void start() throws Exception {
        s = new GovernServices();
        key = s.adminKeyCtx();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    private static JsonElement json(Object o) {
        return JsonParser.parseString(JSON.json(o));
    }

    private static String create(String blueprint, String name, String extraJson) throws Exception {
        Artifact a = JSON.parse("{\"blueprintVersionId\": {\"blueprintId\": \"" + blueprint + "\", \"versionId\": \"bv.system.default\"},"
                + " \"name\": \"" + name + "\"" + extraJson + "}", Artifact.class);
        return s.action(ActionType.ARTIFACT_CREATE, key, () -> s.bean(IArtifactsService.class).createArtifact(key, a)).artifactId;
    }

    private static void setDescription(String id, String name, String description) throws Exception {
        Artifact a = JSON.parse("{\"id\": \"" + id + "\", \"blueprintVersionId\": {\"blueprintId\": \"bp.system.business_initiative\","
                + " \"versionId\": \"bv.system.default\"}, \"name\": \"" + name + "\", \"fields\": {\"description\": \"" + description + "\"}}", Artifact.class);
        s.action(ActionType.ARTIFACT_SAVE, key, () -> s.bean(IArtifactsService.class).saveArtifact(key, a));
    }

    @Test
    public void timelineShowsPastStatesEntriesWithDiffsAndFields() throws Exception {
        IArtifactHistoryService history = s.bean(IArtifactHistoryService.class);
        String id = create("bp.system.business_initiative", "Timeline item", ", \"fields\": {\"description\": \"first\"}");
        Thread.sleep(20);
        long between = System.currentTimeMillis();
        Thread.sleep(20);
        setDescription(id, "Timeline item", "second");

        // the artifact as of a time: the first state before the save; an unknown id is reported missing
        JsonElement past = json(history.getArtifactsAtTimestampOrExceptions(key, Map.of(between, Set.of(id, "ar.404"))));
        String pastText = past.toString();
        assertTrue(pastText.contains("\"first\"") && !pastText.contains("\"second\""), pastText);
        assertTrue(pastText.contains("Artifact item ar.404 does not exist at timestamp " + between), pastText);
        JsonElement now = json(history.getArtifactsAtTimestampOrExceptions(key, Map.of(System.currentTimeMillis(), Set.of(id))));
        assertTrue(now.toString().contains("\"second\""), now.toString());

        // timeline entries: newest action first, the save with its field diff, the creation after it
        ArtifactTimelineSearchQuery query = JSON.parse("{\"timelineSearchConfig\": {\"artifactIds\": [\"" + id + "\"]}}",
                ArtifactTimelineSearchQuery.class);
        JsonObject entries = json(history.getArtifactHistoryEntries(key, query)).getAsJsonObject();
        String entriesText = entries.toString();
        assertEquals(2, entries.getAsJsonArray("historyEntriesGroupedByActions").size(), entriesText);
        JsonObject save = entries.getAsJsonArray("historyEntriesGroupedByActions").get(0).getAsJsonObject()
                .getAsJsonArray("historyEntries").get(0).getAsJsonObject();
        assertEquals("ARTIFACT_SAVE", save.get("actionType").getAsString(), entriesText);
        String diff = save.get("diff").toString();
        assertTrue(diff.contains("description") && diff.contains("first") && diff.contains("second"), diff);
        assertFalse(entries.get("hasNextPage").getAsBoolean());

        // a field filter keeps only the entries whose diff touches that path; pages of one action
        ArtifactTimelineSearchQuery onDescription = JSON.parse("{\"timelineSearchConfig\": {\"artifactIds\": [\"" + id
                + "\"], \"fieldIds\": [\"artifact.field.description\"]}, \"timelinePagination\": {\"pageSize\": 1}}", ArtifactTimelineSearchQuery.class);
        JsonObject page = json(history.getArtifactHistoryEntries(key, onDescription)).getAsJsonObject();
        assertEquals(1, page.getAsJsonArray("historyEntriesGroupedByActions").size(), page.toString());
        assertTrue(page.get("hasNextPage").getAsBoolean(), page.toString());
        // the name only changed at creation: the save is filtered out
        ArtifactTimelineSearchQuery onName = JSON.parse("{\"timelineSearchConfig\": {\"artifactIds\": [\"" + id
                + "\"], \"fieldIds\": [\"artifact.name\"]}}", ArtifactTimelineSearchQuery.class);
        JsonObject named = json(history.getArtifactHistoryEntries(key, onName)).getAsJsonObject();
        assertEquals(1, named.getAsJsonArray("historyEntriesGroupedByActions").size(), named.toString());
        assertEquals("ARTIFACT_CREATE", named.getAsJsonArray("historyEntriesGroupedByActions").get(0).getAsJsonObject()
                .getAsJsonArray("historyEntries").get(0).getAsJsonObject().get("actionType").getAsString(), named.toString());
        assertFalse(named.get("hasNextPage").getAsBoolean());

        String fields = json(history.getArtifactHistoryFields(key, id)).toString();
        assertTrue(fields.contains("\"description\""), fields);

        // behind the gate: a signed-in user without licence is refused
        AuthCtx alice = s.user("alice");
        assertThrows(UnauthorizedException.class, () -> history.getArtifactHistoryEntries(alice, query));
        assertThrows(UnauthorizedException.class, () -> history.getArtifactHistoryFields(alice, id));
    }

    private static SavedArtifactFilterConfiguration filter(String id, String label, String type) {
        return JSON.parse("{\"id\": \"" + id + "\", \"label\": \"" + label + "\", \"artifactFilter\": {\"type\": \"" + type + "\", \"artifactFilters\": []}}", SavedArtifactFilterConfiguration.class);
    }

    @Test
    public void savedPageFiltersOfTheCurrentUser() throws Exception {
        IUserConfigurationService config = s.bean(IUserConfigurationService.class);
        String page = "cp.system.governable-items";
        assertFalse(json(config.getUserConfiguration(key)).toString().contains("mine"));

        s.action(ActionType.USER_CONFIG_ADD_FILTER_CONFIG, key, () -> config.addPageFilter(key, page, filter("f1", "mine", "and")));
        s.action(ActionType.USER_CONFIG_EDIT_FILTER_CONFIG, key, () -> config.editPageFilter(key, page, filter("f1", "renamed", "or")));
        String saved = json(config.getUserConfiguration(key)).toString();
        assertTrue(saved.contains("\"renamed\"") && saved.contains(page), saved);

        // the rules: unique ids per page, and/or filters only, an existing page, an existing filter
        assertThrows(ValidationException.class, () -> s.action(ActionType.USER_CONFIG_ADD_FILTER_CONFIG, key,
                () -> config.addPageFilter(key, page, filter("f1", "again", "and"))));
        assertThrows(ValidationException.class, () -> s.action(ActionType.USER_CONFIG_ADD_FILTER_CONFIG, key,
                () -> config.addPageFilter(key, page, filter("f2", "", "and"))));
        assertThrows(NotFoundException.class, () -> s.action(ActionType.USER_CONFIG_ADD_FILTER_CONFIG, key,
                () -> config.addPageFilter(key, "cp.nowhere", filter("f3", "x", "and"))));
        assertThrows(ValidationException.class, () -> s.action(ActionType.USER_CONFIG_EDIT_FILTER_CONFIG, key,
                () -> config.editPageFilter(key, page, filter("f9", "x", "and"))));

        s.action(ActionType.USER_CONFIG_DELETE_FILTER_CONFIG, key, () -> {
            config.deletePageFilter(key, page, "f1");
            return null;
        });
        assertFalse(json(config.getUserConfiguration(key)).toString().contains("renamed"));
        assertThrows(ValidationException.class, () -> s.action(ActionType.USER_CONFIG_DELETE_FILTER_CONFIG, key, () -> {
            config.deletePageFilter(key, page, "f1");
            return null;
        }));
        // each user has their own: alice is refused without licence
        assertThrows(UnauthorizedException.class, () -> config.getUserConfiguration(s.user("alice")));
    }

    @Test
    public void customPageTableExportsToCsv() throws Exception {
        create("bp.system.business_initiative", "Exported initiative", ", \"fields\": {\"description\": \"in the table\"}");
        create("bp.system.govern_project", "Not on the page", ", \"status\": {\"stepId\": \"exploration\"}");
        // a table page of business initiatives (pages are defined behind the designer gate: the step after it)
        CustomPage page = JSON.parse("{\"type\": \"artifact-table\", \"name\": \"Initiatives\", \"icon\": \"business\", \"visible\": true,"
                + " \"artifactSearchSettings\": {\"artifactSearchSource\": {\"type\": \"all\"}, \"artifactFilters\":"
                + " [{\"type\": \"blueprints\", \"blueprintIds\": [\"bp.system.business_initiative\"]}], \"artifactPostFilters\": []},"
                + " \"artifactTableSettings\": {\"artifactTableColumns\": [{\"type\": \"name\", \"label\": \"Initiative\"}]}}", CustomPage.class);
        AuthCtx alice = s.user("alice");
        CustomPage created = s.step(ActionType.CUSTOM_PAGE_CREATE, alice, s.bean(IAdminCustomPagesService.class), "performCustomPageCreationWithNewId", page, "initiatives");

        IExportService export = s.bean(IExportService.class);
        ExportFile file = s.action(ActionType.UNKNOWN, key, () -> export.exportCustomPage(key, created.id, List.of()));
        String csv = new String(file.data.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(csv.contains("Initiative") && csv.contains("Exported initiative") && !csv.contains("Not on the page"), csv);
        assertTrue(file.fileName.startsWith("export_") && file.fileName.endsWith(".csv"), file.fileName);
        // the given filters narrow the page's own
        List<ArtifactFilter> byName = List.of(JSON.parse("{\"type\": \"name\", \"conditionType\": \"CONTAINS\", \"condition\": \"nothing like this\"}", ArtifactFilter.class));
        String narrowed = new String(s.action(ActionType.UNKNOWN, key, () -> export.exportCustomPage(key, created.id, byName)).data.readAllBytes(), StandardCharsets.UTF_8);
        assertFalse(narrowed.contains("Exported initiative"), narrowed);
        assertThrows(UnauthorizedException.class, () -> export.exportCustomPage(alice, created.id, List.of()));
    }

    @Test
    public void uploadedFilesListedByIdsReportMissingOnes() throws Exception {
        IUploadedFilesService files = s.bean(IUploadedFilesService.class);
        byte[] data = "x".getBytes(StandardCharsets.UTF_8);
        String id = s.action(ActionType.UPLOADED_FILE_UPLOAD, key, () -> files.uploadFile(key, "a.txt", new ByteArrayInputStream(data), data.length)).id;
        String listed = json(s.action(ActionType.UNKNOWN, key, () -> files.getUploadedFileDescsOrExceptions(key, List.of(id, "uf.404", id)))).toString();
        assertTrue(listed.contains("\"" + id + "\"") && listed.contains("a.txt"), listed);
        assertTrue(listed.contains("Uploaded file does not exist: uf.404"), listed);
        AuthCtx alice = s.user("alice");
        assertThrows(UnauthorizedException.class, () -> s.action(ActionType.UNKNOWN, alice, () -> files.getUploadedFileDescsOrExceptions(alice, List.of(id))));
    }

    @Test
    public void subscriptionsInheritFromAncestorsUnlessOptedOut() throws Exception {
        ISubscriptionsService subs = s.bean(ISubscriptionsService.class);
        String project = create("bp.system.govern_project", "Parent project", ", \"status\": {\"stepId\": \"exploration\"}");
        String bundle = create("bp.system.govern_bundle", "Child bundle", ", \"status\": {\"stepId\": \"development\"},"
                + " \"fields\": {\"govern_project\": \"" + project + "\"}");
        AuthCtx alice = s.user("alice");
        AuthCtx bob = s.user("bob");
        s.action(ActionType.SUBSCRIPTION_SUBSCRIBE, alice, () -> subs.subscribe(alice, project, SubscriptionLevel.FULL));
        s.action(ActionType.SUBSCRIPTION_SUBSCRIBE, bob, () -> subs.subscribe(bob, project, SubscriptionLevel.YES));

        // FULL on the parent reaches the child, with the parent as reason; YES stays on the parent
        Map<String, ?> bundleSubscribers = subs.getSubscribersAndReason(bundle);
        assertEquals(Set.of("alice"), bundleSubscribers.keySet());
        assertTrue(JSON.json(bundleSubscribers.get("alice")).contains(project));
        assertEquals(Set.of("alice", "bob"), subs.getSubscribers(project));

        // an explicit opt-out on the child blocks the inherited subscription there only
        s.action(ActionType.SUBSCRIPTION_UNSUBSCRIBE, alice, () -> subs.unsubscribe(alice, bundle));
        assertEquals(Set.of(), subs.getSubscribers(bundle));
        assertEquals(Set.of("alice", "bob"), subs.getSubscribers(project));

        // API keys hold no subscriptions
        assertThrows(ValidationException.class, () -> s.action(ActionType.SUBSCRIPTION_SUBSCRIBE, key,
                () -> subs.subscribe(key, project, SubscriptionLevel.YES)));
    }
}
