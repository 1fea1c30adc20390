package com.torvaren.updatingfire.database.model;

import java.io.Serializable;

/**
 * One column pair of a foreign key: the local column and the column of the foreign table it refers to.
 */
public final class Reference implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String localColumnName;
	private final String foreignColumnName;

	public Reference(String localColumnName, String foreignColumnName) {
		this.localColumnName = localColumnName.toUpperCase();
		this.foreignColumnName = foreignColumnName.toUpperCase();
	}

	public String getLocalColumnName() {
		return localColumnName;
	}

	public String getForeignColumnName() {
		return foreignColumnName;
	}

	public boolean equals(Reference ref) {
		if (ref == null) return false;
		return localColumnName.equals(ref.localColumnName) && foreignColumnName.equals(ref.foreignColumnName);
	}
}
