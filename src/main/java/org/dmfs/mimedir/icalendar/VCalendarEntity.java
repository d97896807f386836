/*
 * Wraps a named property as an iCalendar entity whose parameter reads and writes go straight to
 * its content; it attaches itself to that content as parameter resolver, but resolve answers null
 * for every value.
 */
package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.ParameterResolver;
import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.exceptions.ParameterException;

public class VCalendarEntity extends Property implements ParameterResolver
{

	VCalendarEntity(PropertyName name)
	{
		super(name);
		this.content.attach(this);
	}

	@Override
	public String resolve(String parameterName)
	{
		// we don't resolve values here
		return null;
	}

	public String getParameter(String parameterName) throws ParameterException
	{
		return this.content.getParameter(parameterName);
	}

	public void setParameter(String parameterName, String value) throws ParameterException
	{
		this.content.setParameter(parameterName, value);
	}
}
