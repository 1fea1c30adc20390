package com.torvaren.updatingfire.database.model.column;

import com.torvaren.updatingfire.database.model.Column;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

/**
 * Data type to manipulate "bit string" values.
 *
 */
public final class BytesColumn extends Column {

	/**
	 * Constructor.
	 *
	 * @param name - name
	 * @param type - type
	 * @param index - index
	 */
	public BytesColumn(String name, int type, int index) {
		super(name, type, index);
	}

	/**
	 * {@inheritDoc}
	 */
	public String from(ResultSet rs) throws SQLException {

		// SQL NULL becomes the NULL marker, and bytes become Base64 text; for example {1, 2, 3}
		// becomes "AQID".
		byte[] bytes = rs.getBytes(index);

		if (bytes == null)
			return NULL;

		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * {@inheritDoc}
	 */
	public void to(PreparedStatement s, String string)
			throws SQLException {

		// Reverses from. Text that is not valid Base64 throws IllegalArgumentException.
		s.setBytes(index, NULL.equals(string) ? null : Base64.getDecoder().decode(string));
	}
}
