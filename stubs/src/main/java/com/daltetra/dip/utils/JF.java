// Stand-in for the platform's short JSON builder entry point: JF.obj().with(k, v).get().
package com.daltetra.dip.utils;

public class JF {
    public static JSON.JsonBuilder obj() {
        return new JSON.JsonBuilder();
    }
}
