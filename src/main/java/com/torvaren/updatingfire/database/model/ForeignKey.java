/*
 * Describes a foreign key as a name, a referenced table, an ordered list of column references and
 * a delete rule. It renders the local and foreign column tuples for SQL and compares two keys
 * field by field.
 */
package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

public final class ForeignKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String foreignTableName;
	private List<Reference> references = new ArrayList<Reference>();
	private short deleteRule;

	public ForeignKey(Dialect dialect, String name) {
		// The name is truncated to the dialect's limit and then upper-cased. setName stores its
		// argument as given, without either step.
		if (name.length() > dialect.getMaxNameLength()) name = name.substring(0, dialect.getMaxNameLength());
		this.name = name.toUpperCase();
	}

	/**
	 * Joins the local column names of the references in insertion order, so two references give
	 * "(A, B)". With no references it gives "()".
	 */
	public String toLocalTupleString() {
		StringBuilder sb = new StringBuilder("(");
		boolean started = false;
		for (Reference ref : references) {
			if (started) sb.append(", ");
			started = true;
			sb.append(ref.getLocalColumnName());
		}
		return sb.append(")").toString();
	}

	/**
	 * Prefixes the referenced table name, as in "PARENT(ID, CODE)". It needs setForeignTableName
	 * to have been called first.
	 */
	public String toForeignTupleString() {
		StringBuilder sb = new StringBuilder(foreignTableName);
		sb.append("(");
		boolean started = false;
		for (Reference ref : references) {
			if (started) sb.append(", ");
			started = true;
			sb.append(ref.getForeignColumnName());
		}
		return sb.append(")").toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getForeignTableName() {
		return foreignTableName;
	}

	public void setForeignTableName(String foreignTableName) {
		this.foreignTableName = foreignTableName.toUpperCase();
	}

	public int getReferenceCount() {
		return references.size();
	}
	
	public Reference getReference(int idx) {
		return references.get(idx);
	}
	
	public Reference[] getReferences() {
		return references.toArray(new Reference[references.size()]);
	}

	public void addReference(Reference reference) {
		references.add(reference);
	}

	@Override
	public String toString() {
		return this.name;
	}

	public short getDeleteRule() {
		return deleteRule;
	}

	public void setDeleteRule(short deleteRule) {
		this.deleteRule = deleteRule;
	}
	
	/**
	 * Always reports NO ACTION, whatever was set elsewhere.
	 */
	public short getUpdateRule() {
		return DatabaseMetaData.importedKeyNoAction;
	}
	
	/**
	 * Treats RESTRICT and NO ACTION as interchangeable, so a key read with one of them matches a
	 * key that uses the other.
	 */
	private static boolean ruleEquals(short rule1, short rule2) {
		if (rule1 == rule2) return true;
		if (rule1 == DatabaseMetaData.importedKeyRestrict && rule2 == DatabaseMetaData.importedKeyNoAction) return true;
		if (rule1 == DatabaseMetaData.importedKeyNoAction && rule2 == DatabaseMetaData.importedKeyRestrict) return true;
		return false;
	}

	/**
	 * References are compared by position, so the same columns listed in a different order make
	 * the keys unequal. The update rule is not compared.
	 */
	public boolean equals(ForeignKey fk) {
		if (fk == null) return false;
		
		if (!name.equals(fk.name)) return false;

		if (!foreignTableName.equals(fk.foreignTableName)) return false;

		if (!ruleEquals(deleteRule, fk.deleteRule)) return false;
		if (references.size() != fk.references.size()) return false;
		
		for (int i = 0; i < references.size(); i++) {
			if (!references.get(i).equals(fk.references.get(i))) {
				return false;
			}
		}
		
		return true;
	}

}
