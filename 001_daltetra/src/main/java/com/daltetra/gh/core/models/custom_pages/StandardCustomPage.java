/*
 * Custom page of type standard-page with no fields of its own; accept visits only the page.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.Objects;

public class StandardCustomPage extends CustomPage {

    public static final String TYPE = "standard-page";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void accept(ICustomPageVisitor customPageVisitor) {
        customPageVisitor.visit(this);
    }

    /**
     * Compares id, name and icon for objects of the same class. Unlike equals it leaves visible
     * out, so two pages that differ only in visibility still return true.
     */
    public boolean allowModification(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomPage that = (CustomPage) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(icon, that.icon);
    }
}
