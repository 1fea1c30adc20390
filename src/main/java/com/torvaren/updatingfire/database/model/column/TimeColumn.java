package com.torvaren.updatingfire.database.model.column;

import com.torvaren.updatingfire.database.model.Column;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;

/**
 * Data type to manipulate time values.
 *
 */
public final class TimeColumn extends Column {

	/**
	 * Constructor.
	 *
	 * @param name - name
	 * @param type - type
	 * @param index - index
	 */
	public TimeColumn(String name, int type, int index) {

		super(name, type, index);
	}

	/**
	 * {@inheritDoc}
	 */
	public String from(ResultSet rs) throws SQLException {

		Time time = rs.getTime(index);

		if (time == null)
			return NULL;

		return Long.toString(time.getTime());
	}

	/**
	 * {@inheritDoc}
	 */
	public void to(PreparedStatement s, String string)
			throws SQLException {

		s.setTime(index, NULL.equals(string) ? null : new Time(
				Long.parseLong(string)));
	}
}
