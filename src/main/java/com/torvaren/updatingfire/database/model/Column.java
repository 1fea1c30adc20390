/*
 * Abstract model of one database column that holds its upper-cased name, JDBC type code, size,
 * scale, nullability, auto-increment flag and default expression, and renders them as SQL through
 * a Dialect. The static createColumn factory picks a concrete subclass from the JDBC type code,
 * and each subclass moves a value between a PreparedStatement and a ResultSet as a String through
 * to and from.
 */
package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.database.model.column.BooleanColumn;
import com.torvaren.updatingfire.database.model.column.BytesColumn;
import com.torvaren.updatingfire.database.model.column.DateColumn;
import com.torvaren.updatingfire.database.model.column.DecimalColumn;
import com.torvaren.updatingfire.database.model.column.DoubleColumn;
import com.torvaren.updatingfire.database.model.column.FloatColumn;
import com.torvaren.updatingfire.database.model.column.IntegerColumn;
import com.torvaren.updatingfire.database.model.column.LongColumn;
import com.torvaren.updatingfire.database.model.column.ShortColumn;
import com.torvaren.updatingfire.database.model.column.StringColumn;
import com.torvaren.updatingfire.database.model.column.TimeColumn;
import com.torvaren.updatingfire.database.model.column.TimestampColumn;
import com.torvaren.updatingfire.dialect.function.NoArgSQLFunction;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public abstract class Column implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A one-character string made of the character with code point 1.
	 */
	protected final static String NULL = Character.toString('\1');
	
	protected final int index;
	protected final int type;
	protected final String name;
	private String defaultFunction = null;
	/**
	 * Holds the length passed to setSize after the per-type cap is applied.
	 */
	private int size;
	private int scale;

	private boolean autoIncrement = false;
	private boolean nullable = true;
	
	public Column(String name, int type, int index) {
		this.name = name.toUpperCase();
		this.index = index;
		this.type = type;
	}
	
	/**
	 * Setting true also forces nullable to false, while setting false leaves nullability as it
	 * was; a later setNullable(true) can still make an auto-increment column nullable.
	 */
	final public void setAutoIncrement(boolean flag) {
		autoIncrement = flag;
		if (this.autoIncrement) {
			nullable = false;
		}
	}
	
	final public void setNullable(boolean flag) {
		nullable = flag;
	}

	/**
	 * Cuts the name to the dialect's limit, so a 40-character name with a limit of 30 returns its
	 * first 30 characters.
	 */
	final public String getName(Dialect dialect) {
		if (name.length() > dialect.getMaxNameLength()) {
			return name.substring(0, dialect.getMaxNameLength());
		}
		return name;
	}

	final public int getType() {
		return type;
	}
	
    /**
     * Caps the length by type family: strings at 4096, decimals at 18, FLOAT at 7, and DOUBLE or
     * REAL at 14. For example, a VARCHAR of 8000 is stored as 4096, and any other type keeps its
     * length unchanged.
     */
    public void setSize(int length) {
    	if (isString(type) && length > 4096) {
    		size = 4096;
    	} else if (isDecimal(type) && length > 18) {
    		size = 18;
    	} else if (isFloat(type) && length > 7) {
    		size = 7;
    	} else if (isDouble(type) && length > 14) {
    		size = 14;
    	} else size = length;
    }

    final public int getSize() {
        return size;
    }
    
	/**
	 * A null expression leaves the current default unchanged. Matching outer parentheses are
	 * stripped one layer at a time, so "((getdate()))" becomes "getdate()". The lower-cased result
	 * is then mapped to the dialect's function name.
	 */
	final public void setDefaulting(Dialect dialect, String exp) {
    	if (exp == null) return;
    	while (exp.startsWith("(") && exp.endsWith(")")) exp = exp.substring(1, exp.length()-1);
		defaultFunction = dialect.getHibernateFunctionName(exp.toLowerCase());
	}

	final public String getDefaultFunction() {
		return defaultFunction;
	}
	
	/**
	 * Returns an empty string when there is no default. Otherwise it looks up the stored name as a
	 * no-argument dialect function and renders it, or falls back to the raw name when the lookup
	 * returns null.
	 */
	final public String getDefaulting(Dialect dialect) {
		if (defaultFunction == null || defaultFunction.length() == 0) return "";
		NoArgSQLFunction function = (NoArgSQLFunction) dialect.getHibernateFunction(defaultFunction);
		return " default " + ((function== null) ? defaultFunction : function.render());
	}
	
	final public boolean isDummy() {
		return this.name.startsWith("DUMMY_");
	}
	
	/**
	 * Builds the column clause in a fixed order: name, dialect type, default clause, "not null"
	 * when not nullable, and the identity string last when the column is auto-increment.
	 */
	final public String toDefinitionString(Dialect dialect) {
		StringBuilder sb = new StringBuilder(getName(dialect).length() + 10);
		sb.append( getName(dialect) );
		sb.append(' ').append(dialect.getTypeName(type, size, size, scale));
		sb.append(getDefaulting(dialect));
		sb.append(nullable ? "" : " not null");
		if (isAutoIncrement()) sb.append(" ").append(dialect.getIdentityColumnString());
		return sb.toString();
	}

	@Override
	final public String toString() {
		return this.name;
	}

	public abstract void to(PreparedStatement ps, String key) throws SQLException;

	public abstract String from(ResultSet rs) throws SQLException;

	final public boolean isAutoIncrement() {
		return autoIncrement;
	}
	
	@Override
	final public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * Compares name, type, size, nullability and default function. Two null defaults count as
	 * equal, but a null default against a non-null one does not. Scale and the auto-increment flag
	 * are not compared.
	 */
	final public boolean equals(Column col) {
		if (col == null) return false;
		if (this == col) return true;
		
		if (!name.equals(col.name)) return false;
		
		if (type != col.type) return false;
		
		if (size != col.size) return false;
		
		if (nullable != col.nullable) return false;
		
		if (this.defaultFunction != null && !this.defaultFunction.equals(col.defaultFunction)) return false;
		if (col.defaultFunction != null && !col.defaultFunction.equals(this.defaultFunction)) return false;
		
	    return true;
	}
	
	final public boolean isNullable() {
		return nullable;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * Produces "NAME = S.NAME", with the column read from the alias S.
	 */
	public String toSetString(Dialect dialect) {
		return getName(dialect)+" = S." + getName(dialect);
	}
	
	public String toNotEqualString(Dialect dialect) {
		return getName(dialect)+" <> S." + getName(dialect);
	}

	/**
	 * Removes every non-ASCII character from the name before the type checks run. Each supported
	 * JDBC code matches exactly one predicate, and any other code throws UpdatingException.
	 */
	public static Column createColumn(String colName, int type, int index) {
		String name = colName.replaceAll("[^\\x00-\\x7F]", "");
		if (isString(type)) {
			return new StringColumn(name, type, index);
		}
		if (isDate(type)) {
			return new DateColumn(name, type, index);
		}
		if (isTime(type)) {
			return new TimeColumn(name, type, index);
		}
		if (isTimestamp(type)) {
			return new TimestampColumn(name, type, index);
		}
		if (isInteger(type)) {
			return new IntegerColumn(name, type, index);
		}
		if (isLong(type)) {
			return new LongColumn(name, type, index);
		}
		if (isShort(type)) {
			return new ShortColumn(name, type, index);
		}
		if (isFloat(type)) {
			return new FloatColumn(name, type, index);
		}
		if (isDouble(type)) {
			return new DoubleColumn(name, type, index);
		}
		if (isDecimal(type)) {
			return new DecimalColumn(name, type, index);
		}
		if (isBoolean(type)) {
			return new BooleanColumn(name, type, index);
		}
		if (isBytes(type)) {
			return new BytesColumn(name, type, index);
		}
		throw new UpdatingException("Type is not supported: " + type);
	}

	private static boolean isString(int type) {
		if (type == Types.CHAR || type ==  Types.VARCHAR || type == Types.LONGVARCHAR) return true;
		return false;
	}
	
	private static boolean isLong(int type) {
		if (type == Types.BIGINT) return true;
		return false;
	}
	
	private static boolean isInteger(int type) {
		if (type == Types.INTEGER) return true;
		return false;
	}
	
	private static boolean isShort(int type) {
		if (type == Types.SMALLINT || type == Types.TINYINT) return true;
		return false;
	}
	
	private static boolean isFloat(int type) {
		if (type == Types.FLOAT) return true;
		return false;
	}
	
	private static boolean isDouble(int type) {
		if (type == Types.DOUBLE || type == Types.REAL) return true;
		return false;
	}
	
	private static boolean isDecimal(int type) {
		if (type == Types.DECIMAL || type == Types.NUMERIC) return true;
		return false;
	}
	
	private static boolean isBoolean(int type) {
		if (type == Types.BIT || type == Types.BOOLEAN) return true;
		return false;
	}
	
	private static boolean isTime(int type) {
		if (type == Types.TIME) return true;
		return false;
	}
	
	private static boolean isDate(int type) {
		if (type == Types.DATE) return true;
		return false;
	}
	
	private static boolean isTimestamp(int type) {
		if (type == Types.TIMESTAMP) return true;
		return false;
	}

	private static boolean isBytes(int type) {
		if (type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BINARY) return true;
		return false;
	}
	
	/**
	 * Removes trailing characters at or below the space character. The string is returned
	 * unchanged when there is nothing to remove.
	 */
	public static String rtrim( String s ) {
		int i = s.length();
		int j = 0;
		char[] val = s.toCharArray();

		while ((j < i) && (val[i - 1] <= ' ')) {
			i--;
		}
		
		return (i < s.length()) ? s.substring(j, i) : s;
	}

	/**
	 * Removes leading characters at or below the space character, returning the original string
	 * when none are found.
	 */
	public static String ltrim(String s) {
		int i = s.length();
		int j = 0;
		char[] val = s.toCharArray();
		
		while ((j < i) && (val[j] <= ' ')) {
			j++;
		}
		
		return (j > 0) ? s.substring(j, i) : s;
	}

}
