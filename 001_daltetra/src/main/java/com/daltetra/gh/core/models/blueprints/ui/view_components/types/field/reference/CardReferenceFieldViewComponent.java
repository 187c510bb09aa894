/*
 * Card variant of a reference field view component: it carries a list of blueprint/view id pairs
 * under bigCardViews and adds that list to the inherited equality chain.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference;

import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CardReferenceFieldViewComponent extends AbstractReferenceFieldViewComponent  {

    public static final String TYPE = "card-reference-field";

    public List<BlueprintIdViewIdPair> bigCardViews = new ArrayList<>();
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CardReferenceFieldViewComponent that = (CardReferenceFieldViewComponent) o;
        // List equality is order-sensitive, so the same pairs in a different order make two
        // components unequal.
        return Objects.equals(bigCardViews, that.bigCardViews);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), bigCardViews);
    }

}
