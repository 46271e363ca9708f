/*
 * Runtime-visible type annotation carrying a table's schema and name, both empty strings unless
 * set.
 */
package com.fenreren.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Table {
    String schem() default "";

    String name() default "";
}
