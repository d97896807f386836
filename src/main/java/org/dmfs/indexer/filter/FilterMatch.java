package org.dmfs.indexer.filter;

/**
 * A value that a {@link PropertyFilter} found. Matches are equal when they have the same filter and the same value.
 */
public class FilterMatch
{
	private final PropertyFilter filter;

	private final String value;


	public FilterMatch(PropertyFilter filter, String value)
	{
		this.filter = filter;
		this.value = value;
	}


	/**
	 * Returns the filter that found this match.
	 */
	public PropertyFilter getFilter()
	{
		return filter;
	}


	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof FilterMatch))
		{
			return false;
		}
		FilterMatch other = (FilterMatch) o;
		return filter == other.filter && value.equals(other.value);
	}


	@Override
	public int hashCode()
	{
		return System.identityHashCode(filter) * 31 + value.hashCode();
	}


	/**
	 * Returns the value.
	 */
	@Override
	public String toString()
	{
		return value;
	}
}
