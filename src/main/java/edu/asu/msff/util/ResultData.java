package edu.asu.msff.util;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The rows of a query, read into memory so the connection can be closed. Numbers and booleans
 * keep their type, SQL arrays become String[], and every other value is kept as its text.
 */
public class ResultData implements Iterable<ResultRow> {
	private final List<ResultRow> rows = new ArrayList<ResultRow>();

	public ResultData(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int columnCount = meta.getColumnCount();
		// Zero-based position of each column label; the first column with a label wins
		Map<String, Integer> columns = new HashMap<String, Integer>();
		for (int i = columnCount; i >= 1; i--) {
			columns.put(meta.getColumnLabel(i), i - 1);
		}
		while (rs.next()) {
			Object[] values = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				Object value = rs.getObject(i + 1);
				if (value instanceof Array) {
					Object[] items = (Object[]) ((Array) value).getArray();
					String[] texts = new String[items.length];
					for (int j = 0; j < items.length; j++) {
						texts[j] = items[j] == null ? null : items[j].toString();
					}
					value = texts;
				} else if (value != null && !(value instanceof Number || value instanceof Boolean)) {
					value = rs.getString(i + 1);
				}
				values[i] = value;
			}
			rows.add(new ResultRow(columns, values));
		}
	}

	public ResultRow getRow(int index) {
		return rows.get(index);
	}

	public int getRowCount() {
		return rows.size();
	}

	@Override
	public Iterator<ResultRow> iterator() {
		return rows.iterator();
	}
}
