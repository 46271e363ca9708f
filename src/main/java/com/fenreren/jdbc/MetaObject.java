/*
 * Wraps one entity object together with parallel arrays of field and column names and a map cp
 * from column name to value. Most helpers read cp rather than the object. Because columns() and
 * the values methods both follow a column list, parameter values line up with the chosen columns
 * in the same order. Whether a usable id exists is computed once, at construction.
 */
package com.fenreren.jdbc;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shz.AccessibleHelp;
import shz.R;
import shz.ToList;

public final class MetaObject {
	final Object val;
	final Class<?> cls;
	final String[] fieldNames;
	final String[] columnNames;
	final Map<String, Object> cp;
	/**
	 * Taken from fields.size(); the loops below index fieldNames and columnNames up to len, so
	 * both arrays need at least that many entries.
	 */
	final int len;
	final Field idField;
	final String idName;

	final boolean existId; // 主键值不为空字符串也不为null

	MetaObject(Object val, Class<?> cls, String[] fieldNames, String[] columnNames,
			Map<String, Object> cp, int idIndex, List<Field> fields) {
		this.val = val;
		this.cls = cls;
		this.fieldNames = fieldNames;
		this.columnNames = columnNames;
		this.cp = cp;
		this.len = fields.size();
		// A negative idIndex means the class has no id field, which leaves idName null and existId
		// false.
		this.idField = idIndex < 0 ? null : fields.get(idIndex);
		idName = idField == null ? null : columnNames[idIndex];
		if (idField == null) {
			this.existId = false;
		} else {
			// cp is checked first, and the object's field is read through reflection only when cp
			// holds null for the id column.
			Object idValue = cp.get(idName);
			if (idValue == null) idValue = AccessibleHelp.getField(idField, val);
			this.existId = R.nonBlank(idValue);
		}
	}

	boolean existId() {
		return existId;
	}

	Object getIdVal() {
		// This reads cp, while setIdVal writes the object's field, so an id set through setIdVal
		// is not seen here unless cp is updated too.
		return cp.get(idName);
	}

	void setIdVal(Object id) {
		AccessibleHelp.setField(idField, val, id);
	}

	/**
	 * 通过 {@link Field#getName()} 获取其值, 不存在则返回null
	 */
	public Object getFieldValByName(String fieldName) {
		// A null result is returned both for an unknown field name and for a field whose mapped
		// value is null.
		for (int i = 0; i < len; ++i) if (fieldNames[i].equals(fieldName)) return cp.get(columnNames[i]);
		return null;
	}

	/**
	 * 通过 {@link Field#getName()} 设置其值
	 */
	public void setFieldValByName(String fieldName, Object val) {
		// An unknown field name is ignored silently, and only cp changes, not the wrapped object.
		for (int i = 0; i < len; ++i) if (fieldNames[i].equals(fieldName)) {
			cp.put(columnNames[i], val);
			return;
		}
	}

	List<String> columns() {
		// The order follows cp's key iteration, so pass this same list to values() to keep columns
		// and values aligned.
		return new ArrayList<>(cp.keySet());
	}

	List<Object> values(List<String> columns) {
		return ToList.collect(columns.stream().map(cp::get));
	}

	List<String> columnsNoId() {
		Set<String> set = cp.keySet();
		// The id column is dropped, for example keys {id, a, b} give [a, b], and a map holding
		// only the id gives an empty list.
		if (set.contains(idName)) {
			if (set.size() == 1) return Collections.emptyList();
			ArrayList<String> columns = new ArrayList<>(set);
			columns.remove(idName);
			return columns;
		} else return set.isEmpty() ? Collections.emptyList() : new ArrayList<>(set);
	}

	List<Object> valuesLastId(List<String> columns) {
		// The id is appended after the listed columns; for example, columns [a, b] give [cp(a),
		// cp(b), cp(id)].
		List<Object> values = ToList.collect(columns.stream().map(cp::get), 1);
		values.add(cp.get(idName));
		return values;
	}

	List<Object> values(List<String> columns, Object[] extra) {
		// A null or empty extra array gives the plain column values; otherwise its elements follow
		// the column values in order.
		if (R.isEmpty(extra)) return ToList.collect(columns.stream().map(cp::get));
		List<Object> values = ToList.collect(columns.stream().map(cp::get), extra.length);
		values.addAll(Arrays.asList(extra));
		return values;
	}
}
