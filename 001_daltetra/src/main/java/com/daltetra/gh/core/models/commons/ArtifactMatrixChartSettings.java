package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.visitors.IArtifactMatrixChartSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ArtifactMatrixChartSettings {

    public String xAxisName;
    /**
     * Both axes default to a 0 to 100 range; boxed Integers may still arrive as null.
     */
    public Integer xMinValue = 0;
    public Integer xMaxValue = 100;
    public String yAxisName;
    public Integer yMinValue = 0;
    public Integer yMaxValue = 100;

    public String zone1BackgroundColor;
    public String zone1PointColor;
    public String zone2BackgroundColor;
    public String zone2PointColor;
    public String zone3BackgroundColor;
    public String zone3PointColor;

    /**
     * Unlike its container, this class defines no equals, so enclosing comparisons fall back to
     * identity.
     */
    public void accept(IArtifactMatrixChartSettingsVisitor visitor) {
        visitor.visit(this);
    }
}
