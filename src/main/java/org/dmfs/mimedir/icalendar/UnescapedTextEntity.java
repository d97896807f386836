package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecoderException;

/**
 * A property whose text value is not escaped, e.g. RRULE.
 */
public class UnescapedTextEntity extends VCalendarEntity
{

	public UnescapedTextEntity(PropertyName name)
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
