/*
 * Fluent holder of a table schema and table name: of() creates an empty one, and each chained
 * setter returns the same instance.
 */
package com.fenreren.jdbc;

// 映射关系条件
public class TNP {
    public String tableSchem;
    public String tableName;

    public static TNP of() {
        return new TNP();
    }

    public TNP tableSchem(String tableSchem) {
        this.tableSchem = tableSchem;
        return this;
    }

    public TNP tableName(String tableName) {
        this.tableName = tableName;
        return this;
    }
}
