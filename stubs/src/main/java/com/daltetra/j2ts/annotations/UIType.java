// Stand-in for the TypeScript translator's @UIType annotation.
package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Gives the TypeScript type of a field verbatim, e.g. "unknown". */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface UIType {
    String value();
}
