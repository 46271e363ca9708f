/*
 * Declares how SQL text is built as strings: statements for insert, update, delete, select and for
 * creating and dropping tables, plus fragments for conditions and clauses, and paging and count
 * variants. Insert, update and each comparison, like, between and in method come in pairs, one
 * without values and one that also takes them.
 */
package com.fenreren.jdbc.sql;

import com.fenreren.jdbc.PageInfo;
import com.fenreren.jdbc.TNP;
import com.fenreren.jdbc.model.Table;

import java.util.List;

public interface SqlBuilder {
	String toString(Object v);
	
	String insert(TNP tnp, List<String> cols);
	String insert(TNP tnp, List<String> cols, List<Object> vs);
	String update(TNP tnp, List<String> cols);
	String update(TNP tnp, List<String> cols, List<Object> vs);
	String delete(TNP tnp);
	
	String select(TNP tnp, List<String> cols);
	String where(String condition);
	String eq(String col);
	String eq(String col, Object v);
	String gt(String col);
	String gt(String col, Object v);
	String ge(String col);
	String ge(String col, Object v);
	String lt(String col);
	String lt(String col, Object v);
	String le(String col);
	String le(String col, Object v);
	String likeLeft(String col);
	String likeLeft(String col, Object v);
	String likeRight(String col);
	String likeRight(String col, Object v);
	String like(String col);
	String like(String col, Object v);
	String between(String col);
	String between(String col, Object from, Object to);
	/**
	 * Unlike the list overload, this one receives only how many values there are, not the values
	 * themselves.
	 */
	String in(String col, int vn);
	String in(String col, List<Object> vs);
	String exists(TNP tnp, String where);
	String groupBy(List<String> cols);
	String having(String condition);
	String orderBy(List<String> cols);
	
	String pageSql(String sql, PageInfo<?> pageInfo);
	String countSql(TNP tnp);
	String sqlToCountSql(String sql);
	
	String createTable(Table table);
	String dropTable(TNP tnp);
}
