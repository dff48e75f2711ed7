package edu.asu.msff.util;

import edu.asu.msff.DataField;
import edu.asu.msff.service.Instrument;

/**
 * The name the search dialog shows for a column of an instrument's stamp query.
 */
public class ColumnMapper {
	public String displayName;

	/**
	 * The display name of the instrument's field on that column; with no such field it is the very
	 * column object passed in.
	 */
	public static ColumnMapper getDisplayVal(String instrument, String column) {
		ColumnMapper mapper = new ColumnMapper();
		mapper.displayName = column;
		for (DataField df : Instrument.valueOf(instrument).params(false).getFields()) {
			if (column.equals(df.getColumnName())) {
				mapper.displayName = df.getDisplayName();
				break;
			}
		}
		return mapper;
	}
}
