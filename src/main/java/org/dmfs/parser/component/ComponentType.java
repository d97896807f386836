package org.dmfs.parser.component;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.parser.ParserException;
import org.dmfs.parser.property.Property;
import org.dmfs.parser.property.PropertyType;

/**
 * A kind of object in the raw text and the {@link PropertyType}s to pick from it.
 */
public abstract class ComponentType
{
	private final List propertyTypes = new ArrayList();


	public void addPropertyType(PropertyType type)
	{
		propertyTypes.add(type);
	}


	/**
	 * Returns the end of the object of this type that starts at position start of text, or -1 if none starts there.
	 * 
	 * @throws ParserException
	 *             if the object starts there but has no end.
	 */
	public abstract int match(String text, int start) throws ParserException;


	/**
	 * Creates the {@link Component} of the given object text, with a {@link Property} for each unfolded line that one of the property types matches.
	 */
	public Component createComponent(String text)
	{
		Set properties = new LinkedHashSet();
		StringBuilder line = null;
		int pos = 0;
		while (pos < text.length())
		{
			int next = text.indexOf('\n', pos);
			int lineEnd = next < 0 ? text.length() : next;
			if (lineEnd > pos && text.charAt(lineEnd - 1) == '\r')
			{
				lineEnd--;
			}

			if (line != null && lineEnd > pos && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t'))
			{
				// continuation of a folded line
				line.append(text, pos + 1, lineEnd);
			}
			else
			{
				if (line != null)
				{
					addProperty(properties, line.toString());
				}
				line = new StringBuilder(text.substring(pos, lineEnd));
			}
			pos = next < 0 ? text.length() : next + 1;
		}
		if (line != null)
		{
			addProperty(properties, line.toString());
		}
		return new Component(properties);
	}


	private void addProperty(Set properties, String line)
	{
		for (int i = 0; i < propertyTypes.size(); ++i)
		{
			PropertyType type = (PropertyType) propertyTypes.get(i);
			if (type.matches(line))
			{
				properties.add(new Property(type, line));
				return;
			}
		}
	}
}
