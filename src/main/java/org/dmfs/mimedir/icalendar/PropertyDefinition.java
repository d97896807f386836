package org.dmfs.mimedir.icalendar;

/**
 * Defines an iCalendar property: its name and the class that represents it. The occurrence counts its callers give are not kept.
 */
public class PropertyDefinition
{
	public final String name;
	public final Class entityClass;

	public PropertyDefinition(Class entityClass, String name, int minOccurrences, int maxOccurrences)
	{
		this.entityClass = entityClass;
		this.name = name;
	}
}
