/*
 * Mutable holder for one column's metadata: each property is a plain field with a getter and
 * setter, nothing is checked or derived, and the values are whatever the filling code stores.
 */
package com.fenreren.jdbc.model;

/**
 * 列信息, read from DatabaseMetaData.getColumns; dataType is a java.sql.Types value and nullable
 * one of DatabaseMetaData's columnNoNulls, columnNullable and columnNullableUnknown.
 */
public class Column {
    private String columnName;
    private int dataType;
    private String typeName;
    /**
     * Per the JDBC getColumns contract, COLUMN_SIZE is the precision for numeric types and the
     * length for character types, so its meaning depends on dataType.
     */
    private int columnSize;
    private int decimalDigits;
    private int nullable;
    /**
     * COLUMN_DEF in getColumns is the column's default value as text, and JDBC lets it be null
     * when the column has no default.
     */
    private String columnDef;
    private String remarks;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public String getColumnDef() {
        return columnDef;
    }

    public void setColumnDef(String columnDef) {
        this.columnDef = columnDef;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
