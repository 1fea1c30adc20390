/*
 * Holds a named check constraint in a normalized form, so that constraints read from different
 * sources can be compared by name and definition.
 */
package com.torvaren.updatingfire.database.model;

import java.io.Serializable;

public final class Constraint implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final String name;
	private final String definition;
	
	public Constraint(String name, String definition) {
		this.name = name.trim().toLowerCase();
		// The definition is lower-cased, square brackets are replaced with spaces, and a leading
		// "check" keyword is dropped. For example, "CHECK ([qty]>0)" becomes "( qty >0)".
		definition = definition.trim().toLowerCase().replace('[', ' ' ).replace(']', ' ' );
		if (definition.toLowerCase().startsWith("check")) {
			definition = definition.substring("check".length(), definition.length()).trim();
		}
		this.definition = definition;
	}

	public String getDefinition() {
		return this.definition;
	}

	public String getName() {
		return this.name;
	}

	@Override
	final public String toString() {
		return this.name;
	}
	
	public boolean equals(Constraint cst) {
		if (cst == null) return false;
		if (this == cst) return true;
		
		if (name.equals(cst.name) && definition.equals(cst.definition)) {
		    return true;
		}
	    	
	    return false;
	}

}
