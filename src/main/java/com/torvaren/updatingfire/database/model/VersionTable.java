package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.UpdatingFactory;
import com.torvaren.updatingfire.database.DataBuild;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class is a version table.
 *
 */
public final class VersionTable extends SourceTable {

	private static final long serialVersionUID = 1L;

	public static final String VERSION_NAME = "VERSION";

	/**
	 * Constructor.
	 *
	 * @param build - data build
	 */
	public VersionTable(DataBuild build) {
		super(VERSION_NAME, build);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int build(Connection con, Dialect dialect) {

		// no source table

		if (isNew) {
			// create a new table
			create(con, dialect);
		}

		// insert new record

		if (build.isNew()) {
			insertVersion(con, dialect);
			return 1;
		}

		return 0;
	}

	public void setNew(boolean value) {
		isNew = value;
	}

	/**
	 * Update versions table in database.
	 *
	 * @param con - connection
	 */
	public Integer apply(Connection con, Dialect dialect) {

		// Marks the build as new so that build always inserts a version row and returns 1.
		build.setNew();

		return build(con, dialect);
	}


	/**
	 * Inserts a record into a version table. This is the current version.
	 *
	 * @param con - connection
	 */
	private void insertVersion(Connection con, Dialect dialect) {

		// No column list is given, so the three values must follow the table's column order.
		String sql = new StringBuilder("INSERT INTO ").append(getNativeName(dialect)).
				append(" VALUES (?, ?, ?)").toString();

		try {

			PreparedStatement ps = null;

			try {

				UpdatingFactory.LOG.debug(sql);

				ps = con.prepareStatement(sql);

				int position = 1;

				// Order is finish version, comment, finish date.
				ps.setLong(position++, build.getFinishVersion());
				ps.setString(position++, build.getComment());
				ps.setTimestamp(position++, build.getFinishDate());

				ps.executeUpdate();

				// Commits at once, so the version row persists even if later work fails.
				con.commit();

			} finally {
				if (ps != null)
					ps.close();
			}

		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not insert version.", sql);
		}
	}

	public static boolean isTableExisted(Connection con, Dialect dialect) {

		// Looks for the table only in schema DBO.
		return isExisted(con, dialect, "DBO", "", VERSION_NAME);
	}
}
