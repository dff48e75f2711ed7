/*
 * Reads one row's values by position or by column label; each label maps to a zero-based position
 * in a map that ResultData builds once and shares among all its rows, so lookups by label go
 * through indexOf and then into the position getters.
 */
package edu.asu.msff.util;

import java.util.Map;

/**
 * One row of a ResultData. getString(int) and getDouble(int) count columns from 1, as JDBC does;
 * getElement(int) and getArray(int) count them from 0.
 */
public class ResultRow {
	private final Map<String, Integer> columns;
	private final Object[] values;

	ResultRow(Map<String, Integer> columns, Object[] values) {
		this.columns = columns;
		this.values = values;
	}

	public Object getElement(int index) {
		return values[index];
	}

	public String[] getArray(int index) {
		return (String[]) values[index];
	}

	public String getString(int column) {
		Object value = values[column - 1];
		return value == null ? null : value.toString();
	}

	public double getDouble(int column) {
		return Double.parseDouble(getString(column));
	}

	/**
	 * indexOf gives a zero-based position and getString(int) subtracts one, hence the +1; a label
	 * the query lacks throws IllegalArgumentException.
	 */
	public String getString(String label) {
		return getString(indexOf(label) + 1);
	}

	public double getDouble(String label) {
		return getDouble(indexOf(label) + 1);
	}

	/**
	 * Only a stored Boolean.TRUE gives true; null or a value of any other type gives false.
	 */
	public boolean getBoolean(String label) {
		return Boolean.TRUE.equals(values[indexOf(label)]);
	}

	public String[] getArray(String label) {
		return getArray(indexOf(label));
	}

	private int indexOf(String label) {
		Integer index = columns.get(label);
		if (index == null)
			throw new IllegalArgumentException("No column " + label);
		return index;
	}
}
