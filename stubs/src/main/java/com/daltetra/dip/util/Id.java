// Stand-in for the platform's one-member JSON payload {"id": ...}.
package com.daltetra.dip.util;

public class Id {
    public String id;

    public Id() {
    }

    public Id(String id) {
        this.id = id;
    }
}
