package org.dmfs.indexer.object;

import java.util.Set;

/**
 * An object found by the {@link org.dmfs.indexer.StreamIndexer}: its byte range in the stream and its filter matches.
 */
public class IndexedObject
{
	private final long start;

	private final long end;

	private final Set matches;


	public IndexedObject(long start, long end, Set matches)
	{
		this.start = start;
		this.end = end;
		this.matches = matches;
	}


	/**
	 * Returns the {@link org.dmfs.indexer.filter.FilterMatch}es of this object.
	 */
	public Set getMatches()
	{
		return matches;
	}


	/**
	 * Returns the offset of the first byte of the begin line.
	 */
	public long getStart()
	{
		return start;
	}


	/**
	 * Returns the offset right after the line break of the end line.
	 */
	public long getEnd()
	{
		return end;
	}
}
