// Stand-in for the platform's future payload: what a background job is, shown in future listings.
package com.daltetra.dip.futures;

public class FuturePayload {
    /** Short machine name of the job kind, e.g. "syncUsers". */
    public String type;
    /** Human readable label. */
    public String displayName;

    public static FuturePayload newSimple(String type, String displayName) {
        FuturePayload p = new FuturePayload();
        p.type = type;
        p.displayName = displayName;
        return p;
    }
}
