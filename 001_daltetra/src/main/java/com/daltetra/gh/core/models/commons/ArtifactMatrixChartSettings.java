/*
 * Holds the display settings of a matrix chart: a name and an integer range for each of the x and
 * y axes, plus a background colour and a point colour for each of three zones. accept is a leaf
 * visit that passes only this object to the visitor. equals and hashCode cover all twelve fields.
 */
package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.visitors.IArtifactMatrixChartSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class ArtifactMatrixChartSettings {

    public String xAxisName;
    /**
     * Each axis starts with the range 0 to 100. The bounds are boxed Integers, so they can be
     * null, which Objects.equals and Objects.hash both accept.
     */
    public Integer xMinValue = 0;
    public Integer xMaxValue = 100;
    public String yAxisName;
    public Integer yMinValue = 0;
    public Integer yMaxValue = 100;

    /**
     * The colour strings have no initializer and stay null until they are set.
     */
    public String zone1BackgroundColor;
    public String zone1PointColor;
    public String zone2BackgroundColor;
    public String zone2PointColor;
    public String zone3BackgroundColor;
    public String zone3PointColor;

    public void accept(IArtifactMatrixChartSettingsVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactMatrixChartSettings that = (ArtifactMatrixChartSettings) o;
        return Objects.equals(xAxisName, that.xAxisName) && Objects.equals(xMinValue, that.xMinValue) &&
                Objects.equals(xMaxValue, that.xMaxValue) && Objects.equals(yAxisName, that.yAxisName) &&
                Objects.equals(yMinValue, that.yMinValue) && Objects.equals(yMaxValue, that.yMaxValue) &&
                Objects.equals(zone1BackgroundColor, that.zone1BackgroundColor) && Objects.equals(zone1PointColor, that.zone1PointColor) &&
                Objects.equals(zone2BackgroundColor, that.zone2BackgroundColor) && Objects.equals(zone2PointColor, that.zone2PointColor) &&
                Objects.equals(zone3BackgroundColor, that.zone3BackgroundColor) && Objects.equals(zone3PointColor, that.zone3PointColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(xAxisName, xMinValue, xMaxValue, yAxisName, yMinValue, yMaxValue, zone1BackgroundColor,
                zone1PointColor, zone2BackgroundColor, zone2PointColor, zone3BackgroundColor, zone3PointColor);
    }
}
