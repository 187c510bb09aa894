package com.daltetra.gh.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactException;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.signoff.ISignoffsService;
import com.daltetra.gh.core.utils.Either;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The artifact and sign-off calls that only the UI API offers (save/prepare, list-by-artifact-ids,
 * get-steps-configurations): the UI refuses users without a licensed profile, so they run here on
 * the server's services (GovernServices) with the context of a global API key, which the licence
 * gate lets through as the public API does; a user's context is refused.
 */
class ArtifactUiOnlyCallsBehindGateTest {
    private static GovernServices s;
    private static AuthCtx key;
    private static AuthCtx alice;
    private static IArtifactsService artifacts;

    @BeforeAll
    static void start() throws Exception {
        s = new GovernServices();
        // Inserts the loan blueprint with the admin key's id. Every test here creates artifacts of
        // it.
        LoanBlueprint.insert(s.env, LoanBlueprint.apiKeyId(s.env, s.adminKey));
        key = s.adminKeyCtx();
        alice = s.user("alice");
        artifacts = s.bean(IArtifactsService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // s stays null if the constructor failed.
        if (s != null) s.close();
    }

    /**
     * A loan at step "review" with fields inside its rules (amount 5). The name is spliced into
     * JSON unescaped, so it must not contain quotes or backslashes.
     */
    private static Artifact loan(String name) {
        return JSON.parse("{\"blueprintVersionId\": " + LoanBlueprint.BV + ", \"name\": \"" + name
                + "\", \"status\": {\"stepId\": \"review\"}, \"fields\": {\"title\": \"t\", \"amount\": 5}}", Artifact.class);
    }

    /** save/prepare: the checks, the mapping and the update hook of a save, without storing. */
    @Test
    void prepareSaveRunsTheHookWithoutStoring() throws Exception {
        // On creation the blueprint's hook writes "CREATE <name>" into the notes field.
        String id = s.action(ActionType.ARTIFACT_CREATE, key, () -> artifacts.createArtifact(key, loan("Loan P"))).artifactId;
        Artifact edited = artifacts.getArtifact(key, id).artifact;
        edited.name = "Loan P2";
        UIArtifact prepared = artifacts.prepareSaveArtifact(key, edited);
        assertEquals("Loan P2", prepared.artifact.name);
        // The prepared artifact carries the hook's update note and the new name. The stored one
        // below keeps the old name and the create note, so prepare wrote nothing.
        assertEquals("UPDATE Loan P2", prepared.artifact.fields.get("notes"));
        Artifact stored = artifacts.getArtifact(key, id).artifact;
        assertEquals("Loan P", stored.name);
        assertEquals("CREATE Loan P", stored.fields.get("notes"));

        // 2000 is above the amount's max. prepare runs the same validation as a save and throws.
        edited.fields.put("amount", 2000.0);
        assertTrue(assertThrows(Exception.class, () -> artifacts.prepareSaveArtifact(key, edited)).getMessage().contains("is above max"));
    }

    /** list-by-artifact-ids: one entry per distinct id, the missing ones as not found; refused to an unlicensed user. */
    @Test
    void listByIdsReportsMissingOnes() throws Exception {
        String id = s.action(ActionType.ARTIFACT_CREATE, key, () -> artifacts.createArtifact(key, loan("Loan L"))).artifactId;
        List<Either<UIArtifactException, UIArtifact>> list = s.action(ActionType.ARTIFACT_SAVE, key,
                () -> artifacts.getArtifactsOrExceptions(key, List.of(id, "ar.999999", id), null));
        assertEquals(2, list.size());
        assertEquals("Loan L", list.get(0).getRight().artifact.name);
        assertEquals("ar.999999", list.get(1).getLeft().artifactId);
        assertTrue(list.get(1).getLeft().exception instanceof NotFoundException);

        // alice's context fails the licence gate that the key's context passes.
        DKUSecurityException e = assertThrows(DKUSecurityException.class,
                () -> s.action(ActionType.ARTIFACT_SAVE, alice, () -> artifacts.getArtifactsOrExceptions(alice, List.of(id), null)));
        assertTrue(e.getMessage().contains("does not allow you to use Govern"), e.getMessage());
    }

    /** get-steps-configurations: the steps of the artifact's blueprint version that have a sign-off configuration. */
    @Test
    void stepsWithSignoffConfiguration() throws Exception {
        String id = s.action(ActionType.ARTIFACT_CREATE, key, () -> artifacts.createArtifact(key, loan("Loan C"))).artifactId;
        ISignoffsService signoffs = s.bean(ISignoffsService.class);
        // "review" is the only loan step with a sign-off configuration.
        assertEquals(List.of("review"), signoffs.getStepsWithSignoffConfiguration(key, id));
        assertThrows(DKUSecurityException.class, () -> signoffs.getStepsWithSignoffConfiguration(alice, id));
    }
}
