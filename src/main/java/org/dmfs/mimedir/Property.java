package org.dmfs.mimedir;

import java.io.IOException;

/**
 * A property of a component. A plain Property keeps its content line as it came; subclasses
 * (entities) give meaning to the value.
 */
public class Property
{
	private final PropertyName propertyName;

	/**
	 * The content line. For a property read from input it holds the parsed line right after the
	 * constructor, so subclasses can call content.init().
	 */
	protected ContentLine content;

	public Property(PropertyName name)
	{
		this.propertyName = name;
		this.content = new ContentLine(name);
	}

	public String getName()
	{
		return propertyName.getName();
	}

	/**
	 * Renders the unfolded content line.
	 */
	@Override
	public String toString()
	{
		return content.toString();
	}

	public void write(LineWriter writer) throws IOException
	{
		writer.writeLine(toString());
	}
}
