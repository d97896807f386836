package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.util.ArrayList;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.LineWriter;
import org.dmfs.mimedir.Reader;
import org.dmfs.mimedir.exceptions.FormatException;

/**
 * A VCALENDAR object. Its components (VEVENT, VTODO, ...) are the registered classes or, in a
 * tolerant profile, kept as they came.
 */
public class VCalendar extends Component
{
	/**
	 * A value that belongs to this calendar but is not written (e.g. a hash of a feed entry).
	 */
	private String volatileProperty;

	/**
	 * Creates an empty calendar.
	 */
	public VCalendar(Integer profile)
	{
		super(profile.intValue());
	}

	/**
	 * Reads a calendar whose BEGIN:VCALENDAR line has been consumed already.
	 */
	public VCalendar(Reader reader, Integer profile) throws IOException, FormatException
	{
		super(reader, profile.intValue());
	}

	@Override
	public ArrayList appendLines(ArrayList out)
	{
		out.add("BEGIN:VCALENDAR");
		super.appendLines(out);
		out.add("END:VCALENDAR");
		return out;
	}

	@Override
	public void write(LineWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:VCALENDAR");
		super.write(writer);
		writer.writeLine("END:VCALENDAR");
	}

	@Override
	public String getContentType()
	{
		return "text/calendar; charset=utf-8";
	}

	public void setVolatileProperty(String value)
	{
		volatileProperty = value;
	}

	public String getVolatileProperty()
	{
		return volatileProperty;
	}
}
