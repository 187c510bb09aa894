// Stand-in for the platform's polymorphic JSON mapping: one subtype and its type tag.
package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Mapping {
    Class<?> value();

    String type();
}
