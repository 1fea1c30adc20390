package com.torvaren.updatingfire.database.model.column;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Data type to manipulate float values.
 *
 */
public final class FloatColumn extends NumberColumn {

	/**
	 * Constructor.
	 *
	 * @param name - name
	 * @param type - type
	 * @param index - index
	 */
	public FloatColumn(String name, int type, int index) {

		super(name, type, index);
	}

	/**
	 * {@inheritDoc}
	 */
	public void to(PreparedStatement s, String string)
			throws SQLException {

		if (NULL.equals(string)) { // NULL value

			s.setNull(index, type);

		} else {
			s.setFloat(index, Float.parseFloat(string));
		}
	}
}
