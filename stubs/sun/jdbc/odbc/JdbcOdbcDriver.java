// Stand-in for the JDBC-ODBC bridge (sun.jdbc.odbc), which is gone from Java: see the class comment and the README.
package sun.jdbc.odbc;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Stand-in for the JDBC-ODBC bridge, which is gone from Java (and the Access and dBase ODBC drivers run on Windows
 * only). It takes <code>jdbc:odbc:</code> URLs and hands them on: an Access file to UCanAccess, a dBase folder to an
 * in-memory HSQLDB database loaded from the folder's <code>*.DBF</code> files with javadbf. A data source name is
 * resolved from the system property <code>odbc.NAME</code>, which holds its connection string.
 */
public class JdbcOdbcDriver implements Driver {
	private static final String PREFIX = "jdbc:odbc:";
	private static final AtomicInteger DATABASES = new AtomicInteger();

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String source = url.substring(PREFIX.length());
		if (!source.contains("=")) {
			String dsn = source;
			source = System.getProperty("odbc." + dsn);
			if (source == null) {
				throw new SQLException("Data source name not found: " + dsn);
			}
		}
		Map<String, String> attributes = new HashMap<String, String>();
		for (String attribute : source.split(";")) {
			int equals = attribute.indexOf('=');
			if (equals > 0) {
				attributes.put(attribute.substring(0, equals).trim().toUpperCase(), attribute.substring(equals + 1).trim());
			}
		}
		String driver = String.valueOf(attributes.get("DRIVER"));
		String dbq = attributes.get("DBQ");
		if (driver.contains("Access")) {
			return DriverManager.getConnection("jdbc:ucanaccess://" + dbq, info);
		} else if (driver.contains("dBase")) {
			return loadDBF(new File(dbq));
		}
		throw new SQLException("Driver is not supported: " + driver);
	}

	/**
	 * Loads every dBase file of the folder as a table into a new in-memory database.
	 */
	private static Connection loadDBF(File dir) throws SQLException {
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:dbf" + DATABASES.incrementAndGet() + ";shutdown=true", "SA", "");
		File[] files = dir.listFiles();
		if (files == null) {
			throw new SQLException("Folder not found: " + dir.getAbsolutePath());
		}
		for (File file : files) {
			String name = file.getName().toUpperCase();
			if (!name.endsWith(".DBF")) {
				continue;
			}
			name = name.substring(0, name.length() - 4);
			try (DBFReader reader = new DBFReader(new FileInputStream(file)); Statement s = con.createStatement()) {
				StringBuilder create = new StringBuilder("CREATE TABLE ").append(name).append(" (");
				StringBuilder insert = new StringBuilder("INSERT INTO ").append(name).append(" VALUES (");
				for (int i = 0; i < reader.getFieldCount(); i++) {
					DBFField field = reader.getField(i);
					create.append(i > 0 ? ", " : "").append(field.getName()).append(' ').append(toSQLType(field));
					insert.append(i > 0 ? ", ?" : "?");
				}
				s.execute(create.append(")").toString());
				try (PreparedStatement ps = con.prepareStatement(insert.append(")").toString())) {
					for (Object[] row = reader.nextRecord(); row != null; row = reader.nextRecord()) {
						for (int i = 0; i < row.length; i++) {
							ps.setObject(i + 1, row[i] instanceof java.util.Date ? new java.sql.Date(((java.util.Date) row[i]).getTime()) : row[i]);
						}
						ps.executeUpdate();
					}
				}
			} catch (IOException e) {
				throw new SQLException("Cannot read dBase file: " + file.getAbsolutePath(), e);
			}
		}
		return con;
	}

	private static String toSQLType(DBFField field) {
		switch (field.getType()) {
			case NUMERIC:
			case FLOATING_POINT:
				return "NUMERIC(" + field.getLength() + ", " + field.getDecimalCount() + ")";
			case DATE:
				return "DATE";
			case LOGICAL:
				return "BOOLEAN";
			case MEMO:
				return "LONGVARCHAR";
			default:
				return "VARCHAR(" + field.getLength() + ")";
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
