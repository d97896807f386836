package org.dmfs.parser.property.types;

import org.dmfs.parser.property.PropertyType;

/**
 * A {@link PropertyType} that matches lines by the property name, the text before the first ';' or ':', ignoring case.
 */
public class SimplePropertyType extends PropertyType
{
	private final String name;


	public SimplePropertyType(String name)
	{
		this.name = name;
	}


	@Override
	public boolean matches(String line)
	{
		int end = 0;
		while (end < line.length() && line.charAt(end) != ';' && line.charAt(end) != ':')
		{
			++end;
		}
		return end == name.length() && line.regionMatches(true, 0, name, 0, end);
	}
}
