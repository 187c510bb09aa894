// Stand-in for the platform's key/value pair model (JSON members "key" and "value").
package com.daltetra.dip.coremodel;

public class SimpleKeyValue {
    public String key;
    public String value;

    public SimpleKeyValue() {
    }

    public SimpleKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
