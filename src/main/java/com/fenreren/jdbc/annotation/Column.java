/*
 * Runtime-visible field annotation giving a column name, empty by default, and whether the table
 * has such a column at all.
 */
package com.fenreren.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {
    String name() default "";

    // 表中是否存在此字段
    boolean exist() default true;
}
