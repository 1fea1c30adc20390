package com.torvaren.updatingfire.dialect.function;

import com.torvaren.updatingfire.UpdatingException;

import java.io.Serializable;
import java.util.List;

public abstract interface SQLFunction extends Serializable {
	public abstract boolean hasArguments();

	public abstract boolean hasParenthesesIfNoArguments();

	public abstract String render(List<String> params) throws UpdatingException;
	
	public String getName();
}
