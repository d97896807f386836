package org.dmfs.parser;

import java.util.List;

/**
 * The result of {@link Parser#parse()}.
 */
public class ParseResult
{
	/**
	 * The {@link org.dmfs.parser.component.Component}s found, in input order.
	 */
	public final List components;


	public ParseResult(List components)
	{
		this.components = components;
	}
}
