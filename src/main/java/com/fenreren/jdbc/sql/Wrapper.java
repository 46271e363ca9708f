/*
 * Exposes a SQL string and an Object array of values through two accessors.
 */
package com.fenreren.jdbc.sql;

public interface Wrapper {
	String sql();
	Object[] values();
}
