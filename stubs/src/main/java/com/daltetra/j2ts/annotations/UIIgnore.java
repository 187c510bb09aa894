// Stand-in for the TypeScript translator's @UIIgnore annotation.
package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Leaves a field out of the TypeScript declaration. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface UIIgnore {
}
