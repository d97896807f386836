package org.dmfs.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.MimeDirReader;
import org.dmfs.parser.component.ComponentType;

/**
 * Reads the whole input and finds the objects of the registered {@link ComponentType}s in its raw text.
 */
public class Parser
{
	private final MimeDirReader reader;

	private final List componentTypes = new ArrayList();


	public Parser(MimeDirReader reader)
	{
		this.reader = reader;
	}


	public void addComponentType(ComponentType type)
	{
		componentTypes.add(type);
	}


	/**
	 * Reads all input, then returns one component per object that a registered type matches, in input order. Objects start at the beginning of a line.
	 * 
	 * @throws ParserException
	 *             if an object has no end.
	 */
	public ParseResult parse() throws IOException, ParserException
	{
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8192];
		int count;
		while ((count = reader.read(buffer, 0, buffer.length)) >= 0)
		{
			builder.append(buffer, 0, count);
		}
		String text = builder.toString();

		List components = new ArrayList();
		int pos = 0;
		while (pos < text.length())
		{
			int end = -1;
			for (int i = 0; i < componentTypes.size() && end < 0; ++i)
			{
				ComponentType type = (ComponentType) componentTypes.get(i);
				end = type.match(text, pos);
				if (end >= 0)
				{
					components.add(type.createComponent(text.substring(pos, end)));
				}
			}

			if (end >= 0)
			{
				pos = end;
			}
			else
			{
				// go to the next line
				int next = text.indexOf('\n', pos);
				pos = next < 0 ? text.length() : next + 1;
			}
		}
		return new ParseResult(components);
	}
}
