package com.torvaren.updatingfire.database.model.column;

import com.torvaren.updatingfire.database.model.Column;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data type to manipulate string values (char, varchar).
 *
 */
public final class StringColumn extends Column {

	/**
     * Service character that stands for an empty string value.
     */
	private static final String EMPTY = Character.toString((char) 2);

	/**
	 * Constructor.
	 *
	 * @param name - name
	 * @param type - type
	 * @param index - index
	 */
	public StringColumn(String name, int type, int index) {
		super(name, type, index);
	}

	/**
	 * {@inheritDoc}
	 */
	public String from(ResultSet rs) throws SQLException {

		String value = rs.getString(index);

		if (value == null)
			return NULL;

		value = rtrim(value);

		// Checked before control characters are removed. A value left empty only by that removal
		// comes back as "", not EMPTY.
		if (value.length() == 0)
			return EMPTY;

		// replace non-printing characters
		return value.replaceAll("\\p{Cntrl}", "");
	}



	/**
	 * {@inheritDoc}
	 */
	public void to(PreparedStatement s, String string)
			throws SQLException {

		// The NULL marker binds SQL NULL, and EMPTY binds an empty string.
		s.setString(index, NULL.equals(string) ? null : (EMPTY.equals(string) ? "" : string));
	}
}
