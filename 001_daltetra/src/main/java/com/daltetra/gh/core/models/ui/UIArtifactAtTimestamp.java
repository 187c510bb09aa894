/*
 * Pairs a UI artifact view with a long timestamp. build stores both as given, without checking the
 * artifact or the timestamp's range.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class UIArtifactAtTimestamp {
    public UIArtifact uiArtifact;
    public long timestamp;

    public static UIArtifactAtTimestamp build(UIArtifact uiArtifact, long timestamp) {
        UIArtifactAtTimestamp o = new UIArtifactAtTimestamp();
        o.uiArtifact = uiArtifact;
        o.timestamp = timestamp;
        return o;
    }
}
