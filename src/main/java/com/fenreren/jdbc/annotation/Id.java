/*
 * Runtime-visible field annotation marking the id field, with an optional name that defaults to
 * empty.
 */
package com.fenreren.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识ID字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Id {
    String name() default "";
}
