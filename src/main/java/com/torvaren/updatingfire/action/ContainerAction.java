package com.torvaren.updatingfire.action;

import com.torvaren.updatingfire.Action;
import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.UpdatingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Migration of containers in wares to container table.
 */
public class ContainerAction implements Action {

	/* Container values of a ware. */
	private static final String SQL_WARE =
			"SELECT " +
					"id, " +
					"containerValue1, " +
					"containerValue2, " +
					"containerValue3, " +
					"containerValue4, " +
					"containerValue5, " +
					"containerValue6, " +
					"containerValue7, " +
					"containerValue8, " +
					"containerValue9 " +
			"FROM Wares";

	private static final String SQL_INSTANCE =
			"INSERT INTO Instance (class, updated) VALUES (?, CURRENT_TIMESTAMP)";

	private static final String SQL_CONTAINER =
			"INSERT INTO Container (id, ware, number, sortIndex, updated) " +
			"VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)";

	@Override
	public void execute(final Connection con) throws UpdatingException {
		// All wares are read before any insert, so the select is closed before inserts and commits
		// run on the same connection.
		final Map<Long, String[]> containers = new HashMap<Long, String[]>();
		try {
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = con.prepareStatement(SQL_WARE);
				rs = ps.executeQuery();
				while (rs.next()) {
					// Columns 2 to 10 are containerValue1 to containerValue9 in select order. A
					// repeated id replaces the earlier entry.
					containers.put(rs.getLong("id"), new String[] {
							rs.getString(2),
							rs.getString(3),
							rs.getString(4),
							rs.getString(5),
							rs.getString(6),
							rs.getString(7),
							rs.getString(8),
							rs.getString(9),
							rs.getString(10)
					});
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			}
		} catch (SQLException se) {
			throw ExceptionHelper.exception(se, "Could not select wares.");
		}
		for (final Entry<Long, String[]> e : containers.entrySet()) {
			// Only non-null values get an index, so indexes have no gaps: null, "A", "B" give 0
			// and 1.
			int sortIndex = 0;
			for (final String name : e.getValue()) {
				if (name == null) {
					continue;
				}
				insert(con, e.getKey(), name, sortIndex++);
			}
		}
	}

	private void insert(final Connection con,
						final long ware,
						final String name,
						final int index) throws UpdatingException {
		try {
			// The generated key of the Instance row becomes the container id, so the insert must
			// return generated keys.
			PreparedStatement ps = con.prepareStatement(SQL_INSTANCE, Statement.RETURN_GENERATED_KEYS);
			int paramIndex = 1;
			ps.setLong(paramIndex++, 42l);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();

			if (!rs.next()) {
				throw new UpdatingException("Could insert marking.");
			}
			final long id = rs.getLong(1);

			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}

			ps = con.prepareStatement(SQL_CONTAINER);
			paramIndex = 1;
			ps.setLong(paramIndex++, id);             // id
			ps.setLong(paramIndex++, ware);           // ware
			// Keeps at most 15 characters, so a 20-character value keeps characters 0 to 14.
			ps.setString(paramIndex++, name == null ?
					null :
					name.length() > 15 ?
							name.substring(0, 15) :
							name);                    // number
			ps.setInt(paramIndex++, index);           // sortIndex
			ps.executeUpdate();
			ps.close();

			// Each container is committed on its own, so a later failure leaves earlier containers
			// stored.
			con.commit();
		} catch (SQLException se) {
			throw ExceptionHelper.exception(se, "Could insert marking.");
		}
	}
}
