/*
 * Moves the up to six marking values stored on each Wares row into separate Markings rows. It
 * first reads every ware into memory and closes the query, then for each non-null value inserts an
 * Instance row and reuses its generated key as the id of the new Markings row. It commits after
 * each ware, so a later failure leaves earlier wares' markings committed.
 */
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
 * Migration of markings in wares to markings table.
 */
public class MarkingAction implements Action {

	/* Markings for ware name. */
	private static final String SQL_WARE =
			"SELECT " +
					"id, " +
					"markingsValue1, " +
					"markingsValue2, " +
					"markingsValue3, " +
					"markingsValue4, " +
					"markingsValue5, " +
					"markingsValue6 " +
			"FROM Wares";

	private static final String SQL_INSTANCE =
			"INSERT INTO Instance (class, updated) VALUES (?, CURRENT_TIMESTAMP)";

	private static final String SQL_MARKING =
			"INSERT INTO Markings (id, ware, name, sortIndex, updated) " +
			"VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)";

	@Override
	public void execute(final Connection con) throws UpdatingException {
		// Reading everything first lets the select close before inserts run on the same
		// connection; HashMap order means wares are processed in no fixed order.
		final Map<Long, String[]> markings = new HashMap<Long, String[]>();
		try {
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = con.prepareStatement(SQL_WARE);
				rs = ps.executeQuery();
				while (rs.next()) {
					// Indexes 2 to 7 are the six markingsValue columns by position in SQL_WARE.
					markings.put(rs.getLong("id"), new String[] {
							rs.getString(2),
							rs.getString(3),
							rs.getString(4),
							rs.getString(5),
							rs.getString(6),
							rs.getString(7)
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
		try {
			for (final Entry<Long, String[]> e : markings.entrySet()) {
				// Counts only non-null names, so values (null, "A", null, "B") give A index 0 and
				// B index 1.
				int sortIndex = 0;
				for (final String name : e.getValue()) {
					if (name == null) {
						continue;
					}
					insert(con, e.getKey(), name, sortIndex++);
				}
				con.commit(); /* successful markings */
			}
		} catch (SQLException se) {
			throw ExceptionHelper.exception(se, "Could not commit markings.");
		}
	}

	private void insert(final Connection con,
						final long ware,
						final String name,
						final int index) throws UpdatingException {
		try {
			// RETURN_GENERATED_KEYS is needed to read back the new Instance key.
			PreparedStatement ps = con.prepareStatement(SQL_INSTANCE, Statement.RETURN_GENERATED_KEYS);
			int paramIndex = 1;
			// Every marking's Instance row gets the same class value.
			ps.setLong(paramIndex++, 42l);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();

			// This UpdatingException is not a SQLException, so it leaves execute unwrapped.
			if (!rs.next()) {
				throw new UpdatingException("Could insert marking.");
			}
			final long id = rs.getLong(1);
			rs.close();
			ps.close();

			ps = con.prepareStatement(SQL_MARKING);
			paramIndex = 1;
			// The Markings row shares its id with the Instance row just created.
			ps.setLong(paramIndex++, id);
			ps.setLong(paramIndex++, ware);
			ps.setString(paramIndex++, name);
			ps.setInt(paramIndex++, index);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException se) {
			throw ExceptionHelper.exception(se, "Could insert marking.");
		}
	}
}
