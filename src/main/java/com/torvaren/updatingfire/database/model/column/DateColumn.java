package com.torvaren.updatingfire.database.model.column;

import com.torvaren.updatingfire.database.model.Column;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Data type to manipulate dates.
 *
 */
public final class DateColumn extends Column {

	/**
	 * Constructor.
	 *
	 * @param name - name
	 * @param type - type
	 * @param index - index
	 */
	public DateColumn(String name, int type, int index) {
		super(name, type, index);
	}

	/**
	 * {@inheritDoc}
	 */
	public String from(ResultSet rs) throws SQLException {

		Date date = rs.getDate(index);

		if (date == null)
			return NULL;

		return Long.toString(date.getTime());
	}

	/**
	 * {@inheritDoc}
	 */
	public void to(PreparedStatement s, String string)
			throws SQLException {

		s.setDate(index, NULL.equals(string) ? null : new java.sql.Date(
				Long.parseLong(string)));
	}
}
