package org.dmfs.parser.component;

import java.util.Set;

/**
 * An object found by the {@link org.dmfs.parser.Parser}.
 */
public class Component
{
	private final Set properties;


	public Component(Set properties)
	{
		this.properties = properties;
	}


	/**
	 * Returns the {@link org.dmfs.parser.property.Property}s of this object, in input order.
	 */
	public Set getProperties()
	{
		return properties;
	}
}
