/*
 * Describes one table index as a name, an ordered column list, and non-unique and primary flags.
 * toTupleString joins the columns with ", " in list order, toDropString builds a DROP INDEX
 * statement from the name, and clone gives each copy its own column list.
 */
package com.torvaren.updatingfire.database.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Index implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String name;
	private List<String> columns = new ArrayList<String>();
	private boolean nonUnique = false;
	private boolean primary = false;

	/**
	 * Trims and upper-cases the name; a null name throws NullPointerException.
	 */
	public Index(String name) {
		this.name = name.trim().toUpperCase();
	}

	/**
	 * Columns are copied as given, not upper-cased, and the name stays null.
	 */
	public Index(List<String> columns) {
		this.columns.addAll(columns);
	}
	
	public void addColumn(String col) {
		columns.add(col.toUpperCase());
	}

	public String getName() {
		return name;
	}

	/**
	 * Unlike the constructor, stores the name without trimming or upper-casing it.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean isNonUnique() {
		return nonUnique;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setNonUnique(boolean flag) {
		nonUnique = flag;
	}

	public void setPrimary(boolean flag) {
		primary = flag;
	}

	public List<String> getColumns() {
		return columns;
	}

	public String toTupleString() {
		StringBuilder sb = new StringBuilder(64);
		boolean started = false;
		for (String col : columns) {
			if (started) {
				sb.append(", ");
			}
			started = true;
			sb.append(col);
		}
		return sb.toString();
	}
	
	public final String toDropString() {
		return "DROP INDEX "+name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Overloads rather than overrides Object.equals; it matches name, nonUnique and columns in
	 * order, and ignores primary.
	 */
	public boolean equals(Index index) {
		if (index == null) return false;

		if (!name.equals(index.name)) return false;

		if (nonUnique != index.nonUnique) return false;

		if (columns.size() != index.columns.size()) return false;
		for (int i = 0; i < columns.size(); i++) {
			if (!columns.get(i).equals(index.columns.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Index clone() {
		try {
			Index copy = (Index) super.clone();
			copy.columns = new ArrayList<String>(columns);
			return copy;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

}
