package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.PropertyName;

/**
 * A property with a list of DATE or DATE-TIME values.
 */
public class DateTimeListEntity extends TextEntity
{

	public DateTimeListEntity(PropertyName name)
	{
		super(name);
	}
}
