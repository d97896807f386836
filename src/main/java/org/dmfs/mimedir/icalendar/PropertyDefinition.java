package org.dmfs.mimedir.icalendar;

/**
 * Defines an iCalendar property: its name, the class that represents it and how often it may occur
 * (-1 = no limit).
 */
public class PropertyDefinition
{
	public final String name;
	public final Class entityClass;
	public final int minOccurrences;
	public final int maxOccurrences;

	public PropertyDefinition(Class entityClass, String name, int minOccurrences, int maxOccurrences)
	{
		this.entityClass = entityClass;
		this.name = name;
		this.minOccurrences = minOccurrences;
		this.maxOccurrences = maxOccurrences;
	}
}
