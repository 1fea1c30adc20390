/*
 * Renders nvl over any number of SQL argument strings by folding them from the right into nested
 * two-argument nvl calls.
 */
package com.torvaren.updatingfire.dialect.function;

import java.util.List;

/**
 * Renders nvl with any number of arguments as nested two-argument nvl calls.
 */
public class NvlFunction implements SQLFunction {
	
	public String getName() {
		return "nvl";
	}

	public boolean hasArguments() {
		return true;
	}

	public boolean hasParenthesesIfNoArguments() {
		return true;
	}

	/**
	 * Mutates the given list. With [a, b, c], c is removed and b is replaced by nvl(b, c); the
	 * next call gives nvl(a, nvl(b, c)). An empty list fails on remove(-1).
	 */
	public String render(List<String> args) {
		int lastIndex = args.size() - 1;
		String last = args.remove(lastIndex);
		if (lastIndex == 0) {
			return last;
		}
		String secondLast = args.get(lastIndex - 1);
		String nvl = "nvl(" + secondLast + ", " + last + ")";
		args.set(lastIndex - 1, nvl);
		return render(args);
	}
}
