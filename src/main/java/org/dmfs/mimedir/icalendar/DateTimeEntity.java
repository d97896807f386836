package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.PropertyName;

/**
 * A property with a DATE or DATE-TIME value.
 */
public class DateTimeEntity extends TextEntity
{

	public DateTimeEntity(PropertyName name)
	{
		super(name);
	}
}
