package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.PropertyName;

/**
 * A property whose text value is not escaped, e.g. RRULE.
 */
public class UnescapedTextEntity extends TextEntity
{

	public UnescapedTextEntity(PropertyName name)
	{
		super(name);
	}
}
