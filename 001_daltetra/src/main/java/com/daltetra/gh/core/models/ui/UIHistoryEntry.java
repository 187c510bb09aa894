/*
 * Base shape of one history entry for the UI, with two concrete kinds: one for artifacts and one
 * for blueprint versions. The PolyJSON mapping records the kind in an entityType property,
 * "ARTIFACT" or "BLUEPRINT_VERSION", so both kinds can be read back as this base type. Each kind's
 * build sets only the shared action fields. diff stays an empty list and before and after stay
 * null until the caller fills them.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

@PolyJSON(
    typeProperty = "entityType",
    value = {
        @Mapping(value = UIHistoryEntry.UIArtifactHistoryEntry.class, type = "ARTIFACT"),
        @Mapping(value = UIHistoryEntry.UIBlueprintVersionHistoryEntry.class, type = "BLUEPRINT_VERSION")
    }
)
@UIModel
public abstract class UIHistoryEntry {
    public long actionId;
    // Starts empty, so an entry that never receives diffs holds an empty list rather than null.
    public List<UIDiff> diff = new ArrayList<>();
    // Nullable, matching the @Nullable actionUser parameter of both build methods.
    @UINullable
    public String actionUser;
    public long timestamp;
    public ActionType actionType;

    public static class UIBlueprintVersionHistoryEntry extends UIHistoryEntry {
        /**
         * Left null by build and set by the caller when available; the same holds for after.
         */
        @UINullable
        public UIBlueprintVersion before;
        @UINullable
        public UIBlueprintVersion after;

        public static UIBlueprintVersionHistoryEntry build(long actionId, @Nullable String actionUser, long timestamp, ActionType actionType) {
            UIBlueprintVersionHistoryEntry uiBlueprintVersionHistoryEntry = new UIBlueprintVersionHistoryEntry();
            uiBlueprintVersionHistoryEntry.actionId = actionId;
            uiBlueprintVersionHistoryEntry.actionUser = actionUser;
            uiBlueprintVersionHistoryEntry.timestamp = timestamp;
            uiBlueprintVersionHistoryEntry.actionType = actionType;
            return uiBlueprintVersionHistoryEntry;
        }
    }

    public static class UIArtifactHistoryEntry extends UIHistoryEntry {
        /**
         * Left null by build and set by the caller when available; the same holds for after.
         */
        @UINullable
        public UIArtifact before;
        @UINullable
        public UIArtifact after;

        public static UIArtifactHistoryEntry build(long actionId, @Nullable String actionUser, long timestamp, ActionType actionType) {
            UIArtifactHistoryEntry uiArtifactHistoryEntry = new UIArtifactHistoryEntry();
            uiArtifactHistoryEntry.actionId = actionId;
            uiArtifactHistoryEntry.actionUser = actionUser;
            uiArtifactHistoryEntry.timestamp = timestamp;
            uiArtifactHistoryEntry.actionType = actionType;
            return uiArtifactHistoryEntry;
        }
    }
}
