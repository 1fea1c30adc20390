/*
 * Renders a SQL function that takes no arguments: just its name, or the name followed by empty
 * parentheses when the two-argument constructor turns that on.
 */
package com.torvaren.updatingfire.dialect.function;

import com.torvaren.updatingfire.UpdatingException;

import java.util.List;

public class NoArgSQLFunction implements SQLFunction {
	private boolean hasParenthesesIfNoArguments;
	private String name;

	public String getName() {
		return this.name;
	}

	public NoArgSQLFunction(String name) {
		this(name, false);
	}

	public NoArgSQLFunction(String name, boolean hasParenthesesIfNoArguments) {
		this.hasParenthesesIfNoArguments = hasParenthesesIfNoArguments;
		this.name = name;
	}

	public boolean hasArguments() {
		return false;
	}

	public boolean hasParenthesesIfNoArguments() {
		return this.hasParenthesesIfNoArguments;
	}

	/**
	 * A null or empty list renders normally, but any element at all raises an UpdatingException
	 * naming the function.
	 */
	public String render(List args) {
		if ((args != null) && (args.size() > 0)) {
			throw new UpdatingException("function takes no arguments: " + this.name);
		}
		return render();
	}

	/**
	 * For example, name now with the flag set renders as now(), and without the flag as now.
	 */
	public String render() {
		return this.hasParenthesesIfNoArguments ? this.name + "()" : this.name;
	}
}
