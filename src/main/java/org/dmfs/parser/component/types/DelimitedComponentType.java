package org.dmfs.parser.component.types;

import org.dmfs.parser.Parser;
import org.dmfs.parser.ParserException;
import org.dmfs.parser.component.ComponentType;

/**
 * A {@link ComponentType} of objects that run from a line starting with a begin text to the end of a line starting with an end text, both matched as raw
 * text.
 */
public class DelimitedComponentType extends ComponentType
{
	private final String begin;

	private final String end;


	/**
	 * The parser and the last argument are not read.
	 */
	public DelimitedComponentType(String begin, String end, Parser parser, int flags)
	{
		this.begin = begin;
		this.end = end;
	}


	@Override
	public int match(String text, int start) throws ParserException
	{
		if (!text.startsWith(begin, start))
		{
			return -1;
		}
		int pos = start + begin.length();
		while (pos < text.length())
		{
			if (text.startsWith(end, pos) && text.charAt(pos - 1) == '\n')
			{
				return pos + end.length();
			}
			int next = text.indexOf('\n', pos);
			pos = next < 0 ? text.length() : next + 1;
		}
		throw new ParserException("no '" + end.trim() + "' after offset " + start);
	}
}
