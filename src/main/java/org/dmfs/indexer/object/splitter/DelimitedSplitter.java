package org.dmfs.indexer.object.splitter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.indexer.StreamIndexer;
import org.dmfs.indexer.filter.PropertyFilter;
import org.dmfs.indexer.object.IndexedObject;

/**
 * Finds objects that run from a line starting with a begin text through a line starting with an end text.
 */
public class DelimitedSplitter
{
	private final byte[] begin;

	private final byte[] end;

	private final List filters = new ArrayList();


	/**
	 * The indexer and the last argument are not read.
	 */
	public DelimitedSplitter(String begin, String end, StreamIndexer indexer, int flags)
	{
		this.begin = begin.getBytes(StandardCharsets.UTF_8);
		this.end = end.getBytes(StandardCharsets.UTF_8);
	}


	/**
	 * Adds a filter to run on each object, <code>null</code> is ignored.
	 */
	public void addFilter(PropertyFilter filter)
	{
		if (filter != null)
		{
			filters.add(filter);
		}
	}


	public boolean begins(byte[] line, int length)
	{
		return startsWith(line, length, begin);
	}


	public boolean ends(byte[] line, int length)
	{
		return startsWith(line, length, end);
	}


	/**
	 * Creates the object of the given range with the matches of the filters in its unfolded lines.
	 */
	public IndexedObject createObject(long start, long end, List lines)
	{
		Set matches = new LinkedHashSet();
		for (int i = 0; i < filters.size(); ++i)
		{
			matches.addAll(((PropertyFilter) filters.get(i)).match(lines));
		}
		return new IndexedObject(start, end, matches);
	}


	private static boolean startsWith(byte[] line, int length, byte[] prefix)
	{
		if (length < prefix.length)
		{
			return false;
		}
		for (int i = 0; i < prefix.length; ++i)
		{
			if (line[i] != prefix[i])
			{
				return false;
			}
		}
		return true;
	}
}
