package com.meldator.internal;

import java.util.Map;

/**
 * A command sent by the page: its name and parameters
 */
final class ParsedCommand
{
	ParsedCommand(WebViewDialog dialog, String name, Map<String, String> params)
	{
		this.name = name;
		this.params = params;
	}

	String getName()
	{
		return name;
	}

	Map<String, String> getParams()
	{
		return params;
	}

	private final String name;
	private final Map<String, String> params;
}
