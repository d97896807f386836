package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecoderException;

/**
 * A property with a DATE or DATE-TIME value.
 */
public class DateTimeEntity extends VCalendarEntity
{

	public DateTimeEntity(PropertyName name)
	{
		super(name);
		try
		{
			this.content.init();
		}
		catch (EncodingException e1)
		{
			e1.printStackTrace();
		}
		catch (DecoderException e2)
		{
			e2.printStackTrace();
		}
	}
}
