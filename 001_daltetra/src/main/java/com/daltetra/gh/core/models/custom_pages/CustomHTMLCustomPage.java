/*
 * Custom page of type custom-html holding an optional HTML string. accept visits only the page,
 * since there are no nested settings, and equality adds htmlContent to the base page fields.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.visitors.ICustomPageVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

public class CustomHTMLCustomPage extends CustomPage {

    public static final String TYPE = "custom-html";

    /**
     * HTML content to be rendered.
     */
    @UINullable
    public String htmlContent;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void accept(ICustomPageVisitor customPageVisitor) {
        customPageVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CustomHTMLCustomPage that = (CustomHTMLCustomPage) o;
        // Null-safe: two pages that both lack content compare equal here.
        return Objects.equals(htmlContent, that.htmlContent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), htmlContent);
    }
}
