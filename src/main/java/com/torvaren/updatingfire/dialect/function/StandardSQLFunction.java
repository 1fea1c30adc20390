/*
 * Supplies a SQLFunction whose flags always report arguments and parentheses, so render wraps
 * whatever argument list it receives.
 */
package com.torvaren.updatingfire.dialect.function;

import java.util.List;

/**
 * Renders a function with arguments as name(argument, ...).
 */
public class StandardSQLFunction implements SQLFunction {
	private final String name;

	public StandardSQLFunction(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public boolean hasArguments() {
		return true;
	}

	public boolean hasParenthesesIfNoArguments() {
		return true;
	}

	public String render(List<String> args) {
		// An empty list still yields parentheses: a function named NOW renders [] as NOW().
		return this.name + "(" + String.join(", ", args) + ")";
	}
}
