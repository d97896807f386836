package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.PropertyName;

/**
 * A property with a comma separated list of text values.
 */
public class TextListEntity extends TextEntity
{

	public TextListEntity(PropertyName name)
	{
		super(name);
	}
}
