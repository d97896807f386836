package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecoderException;

/**
 * A property with a comma separated list of text values.
 */
public class TextListEntity extends VCalendarEntity
{

	public TextListEntity(PropertyName name)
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
