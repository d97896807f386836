package org.dmfs.indexer.filter.value;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.indexer.filter.FilterMatch;
import org.dmfs.indexer.filter.PropertyFilter;

/**
 * Matches the lines that start with a prefix; the value of a match is the rest of the line.
 */
public class PrefixFilter implements PropertyFilter
{
	private final String prefix;


	public PrefixFilter(String prefix)
	{
		this.prefix = prefix;
	}


	@Override
	public List match(List lines)
	{
		List result = new ArrayList();
		for (int i = 0; i < lines.size(); ++i)
		{
			String line = (String) lines.get(i);
			if (line.startsWith(prefix))
			{
				result.add(new FilterMatch(this, line.substring(prefix.length())));
			}
		}
		return result;
	}
}
