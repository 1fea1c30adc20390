package com.torvaren.updatingfire.database.model.column;

import com.torvaren.updatingfire.database.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data type to manipulate number values
 * (int, short, float, decimal, etc).
 *
 */
public abstract class NumberColumn extends Column {

	/**
	 * Constructor.
	 *
	 * @param name - name
	 * @param type - type
	 * @param index - index
	 */
	public NumberColumn(String name, int type, int index) {

		super(name, type, index);
	}

	/**
	 * {@inheritDoc}
	 */
	public String from(ResultSet rs) throws SQLException {

		Object value = rs.getObject(index);

		if (value == null)
			return NULL;

		return value.toString();
	}
}
