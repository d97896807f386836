/*
 * Renders a VCalendar once, in the constructor, into a byte array that backs every length, stream
 * and write call, so the body can be sent again with an exact length.
 */
package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.dmfs.mimedir.LineWriter;
import org.dmfs.mimedir.icalendar.VCalendar;

/**
 * A repeatable entity of the UTF-8 iCalendar text of a {@link VCalendar}.
 */
public class CalendarEntity extends AbstractHttpEntity
{
	private final byte[] content;


	public CalendarEntity(VCalendar calendar) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		calendar.write(new LineWriter(out));
		// The bytes are a snapshot, so later changes to the calendar do not reach this entity.
		content = out.toByteArray();
	}


	@Override
	public boolean isRepeatable()
	{
		return true;
	}


	@Override
	public long getContentLength()
	{
		return content.length;
	}


	@Override
	public InputStream getContent()
	{
		// A fresh stream per call lets each retry read the body from the start.
		return new ByteArrayInputStream(content);
	}


	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		out.write(content);
	}


	@Override
	public boolean isStreaming()
	{
		return false;
	}
}
