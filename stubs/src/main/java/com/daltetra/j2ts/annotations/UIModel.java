// Stand-in for the TypeScript translator's @UIModel annotation.
package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class or enum to be translated to a TypeScript declaration. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface UIModel {
}
