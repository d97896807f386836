package org.dmfs.parser.property;

/**
 * A kind of property line.
 */
public abstract class PropertyType
{
	/**
	 * Returns whether the given unfolded line is a property of this type.
	 */
	public abstract boolean matches(String line);
}
