// Stand-in for the platform's polymorphic JSON annotation: lists the subtypes of a base class with their type tag.
package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PolyJSON {
    Mapping[] value();

    /** Name of the JSON member holding the type tag. */
    String typeProperty() default "type";
}
