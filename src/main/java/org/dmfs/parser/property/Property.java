package org.dmfs.parser.property;

/**
 * An unfolded property line of a {@link org.dmfs.parser.component.Component}.
 */
public class Property
{
	private final PropertyType type;

	private final String line;


	public Property(PropertyType type, String line)
	{
		this.type = type;
		this.line = line;
	}


	/**
	 * Returns the {@link PropertyType} that matched this property.
	 */
	public PropertyType getType()
	{
		return type;
	}


	/**
	 * Returns the whole unfolded line, without line break.
	 */
	@Override
	public String toString()
	{
		return line;
	}
}
