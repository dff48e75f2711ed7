package edu.asu.msff;

/**
 * One search field of an instrument's stamp layer: where it lives in the database, how the
 * search dialog shows it, and the filter value the user has set. The min and max given to the
 * constructor are the field's limits; the filter value and max value start unset (null).
 */
public class DataField {
	String category;
	String displayName;
	String tableName;
	String columnName;
	String fieldName;
	boolean range;
	String min;
	String max;
	String[] values;
	boolean multiSelect;
	boolean string;
	boolean dateType;
	String fieldTip;
	String fieldDesc;
	String value;
	String maxValue;

	public DataField(String category, String displayName, String tableName, String columnName,
			String fieldName, boolean range, boolean b) {
		this(category, displayName, tableName, columnName, fieldName, range, null, null, null, false, b);
	}

	public DataField(String category, String displayName, String tableName, String columnName,
			String fieldName, boolean range, String min, String max, String[] values,
			boolean multiSelect, boolean b) {
		this.category = category;
		this.displayName = displayName;
		this.tableName = tableName;
		this.columnName = columnName;
		this.fieldName = fieldName;
		this.range = range;
		this.min = min;
		this.max = max;
		this.values = values;
		this.multiSelect = multiSelect;
	}

	public void setString(boolean string) {
		this.string = string;
	}

	public void setDateType(boolean dateType) {
		this.dateType = dateType;
	}

	public void setFieldTip(String fieldTip) {
		this.fieldTip = fieldTip;
	}

	public void setFieldDesc(String fieldDesc) {
		this.fieldDesc = fieldDesc;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isRange() {
		return range;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	/**
	 * The lower bound of a range: setFilter("minX", ...) stores it as the field's value.
	 */
	public String getMinValue() {
		return value;
	}
}
