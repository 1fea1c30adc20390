/*
 * Contract for an SQL function a dialect renders: its name, how it treats arguments and
 * parentheses, and its SQL text.
 */
package com.torvaren.updatingfire.dialect.function;

import com.torvaren.updatingfire.UpdatingException;

import java.io.Serializable;
import java.util.List;

public interface SQLFunction extends Serializable {
	public boolean hasArguments();

	public boolean hasParenthesesIfNoArguments();

	public String render(List<String> params) throws UpdatingException;
	
	public String getName();
}
