/*
 * Unchecked exception for updating failures that can also carry the names of undeclared tables and
 * a list of incorrect columns, which the code throwing it sets; both lists stay null unless set.
 */
package com.torvaren.updatingfire;

import com.torvaren.updatingfire.database.model.Column;

import java.util.List;

public class UpdatingException extends RuntimeException {

	/* some additional information for (mainly) UpdatingException to indicate the table hierarchy. */
	private List<String> undeclaredTables = null;

	private List<Column> incorrectColumns = null;

	/**
	 * Keeps the wrapped exception as the cause, as ExceptionHelper relies on.
	 */
	public UpdatingException(final String string, final Throwable root) {
		super(string, root);
	}

	public UpdatingException(final String s) {
		super(s);
	}

	public List<String> getUndeclaredTables() {
		return undeclaredTables;
	}

	public void setUndeclaredTables(final List<String> undeclaredTables) {
		this.undeclaredTables = undeclaredTables;
	}

	public List<Column> getIncorrectColumns() {
		return incorrectColumns;
	}

	public void setIncorrectColumns(final List<Column> incorrectColumns) {
		this.incorrectColumns = incorrectColumns;
	}
}
