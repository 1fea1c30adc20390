package com.torvaren.updatingfire.database.model.column;

import com.torvaren.updatingfire.database.model.Column;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Data type to manipulate timestamps.
 *
 */
public final class TimestampColumn extends Column {

	/**
	 * Constructor.
	 *
	 * @param name - name
	 * @param type - type
	 * @param index - index
	 */
	public TimestampColumn(String name, int type, int index) {

		super(name, type, index);
	}

	/**
	 * {@inheritDoc}
	 */
	public String from(ResultSet rs) throws SQLException {

		// get GMT time zone
		Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-0:00"));

		Timestamp timestamp = rs.getTimestamp(index, gmtCalendar);

		if (timestamp == null)
			return NULL;

		return Long.toString(timestamp.getTime());
	}


	/**
	 * {@inheritDoc}
	 */
	public void to(PreparedStatement s, String string)
			throws SQLException {

		// get GMT time zone
		Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-0:00"));

		s.setTimestamp(index, (NULL.equals(string) ? null :
					new Timestamp(Long.parseLong(string))), gmtCalendar);
	}
}
