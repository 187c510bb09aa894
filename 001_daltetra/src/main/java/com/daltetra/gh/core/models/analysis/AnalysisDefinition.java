/*
 * Holds the severities to report when an analysed item is missing or differs from its definition,
 * plus an optional hint. build sets all three, and equality compares them as values.
 */
package com.daltetra.gh.core.models.analysis;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.Objects;

import javax.annotation.Nullable;

public class AnalysisDefinition {

    @Nullable
    public InfoMessage.Severity missing;


    @Nullable
    public InfoMessage.Severity definitionMismatch;

    @Nullable
    public String hint;

    static public AnalysisDefinition build(InfoMessage.Severity missing, InfoMessage.Severity definitionMismatch, String hint) {
        AnalysisDefinition def = new AnalysisDefinition();
        def.hint = hint;
        def.missing = missing;
        def.definitionMismatch = definitionMismatch;
        return def;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnalysisDefinition that = (AnalysisDefinition) o;
        // Severities are compared by reference with ==, so two nulls match; hint uses
        // Objects.equals, which also treats two nulls as equal.
        return missing == that.missing &&
                definitionMismatch == that.definitionMismatch &&
                Objects.equals(hint, that.hint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(missing, definitionMismatch, hint);
    }
}
