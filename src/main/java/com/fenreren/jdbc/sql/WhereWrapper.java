/*
 * A Wrapper subtype that adds no members of its own beyond sql and values.
 */
package com.fenreren.jdbc.sql;

public interface WhereWrapper extends Wrapper {
}
