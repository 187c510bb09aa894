// Stand-in for the third-party SAML library's validated assertion: name id and attributes.
package com.lastpass.saml;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AttributeSet {
    private final String nameId;
    private final Map<String, List<String>> attributes;

    public AttributeSet(String nameId, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.attributes = attributes == null ? Collections.emptyMap() : attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
