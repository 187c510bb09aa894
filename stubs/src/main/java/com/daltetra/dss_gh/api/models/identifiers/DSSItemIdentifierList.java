// Stand-in for the node's sync API model: the items whose governance status a node asks for.
package com.daltetra.dss_gh.api.models.identifiers;

import java.util.ArrayList;
import java.util.List;

public class DSSItemIdentifierList {
    public List<DSSItemIdentifier> dssItemItentifiers = new ArrayList<>();
}
