package org.dmfs.mimedir;

/**
 * Group and name of a property. A PropertyName created by a reader also carries the raw content
 * line it was parsed from, so the property can build its content line from it.
 */
public class PropertyName
{
	private final String group;
	private final String name;
	private final String rawLine;

	/**
	 * @param group
	 *            the group, "" (or null) for none.
	 * @param name
	 *            the property name.
	 */
	public PropertyName(String group, String name)
	{
		this(group, name, null);
	}

	PropertyName(String group, String name, String rawLine)
	{
		this.group = group == null ? "" : group;
		this.name = name;
		this.rawLine = rawLine;
	}

	/**
	 * Parses group and name of an unfolded content line. Returns null if the line has no ':'.
	 */
	static PropertyName parse(String line)
	{
		if (line.indexOf(':') < 0)
		{
			return null;
		}
		int end = 0;
		int len = line.length();
		while (end < len && line.charAt(end) != ';' && line.charAt(end) != ':')
		{
			++end;
		}
		String fullName = line.substring(0, end).trim();
		int dot = fullName.indexOf('.');
		String group = dot < 0 ? "" : fullName.substring(0, dot);
		return new PropertyName(group, fullName.substring(dot + 1), line);
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The raw unfolded line this name was read from, null for a name built by code.
	 */
	String getRawLine()
	{
		return rawLine;
	}

	@Override
	public String toString()
	{
		return group.length() == 0 ? name : group + "." + name;
	}
}
