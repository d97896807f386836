package org.dmfs.indexer.filter;

import java.util.List;

/**
 * Finds values in the lines of an indexed object.
 */
public interface PropertyFilter
{
	/**
	 * Returns the {@link FilterMatch}es of this filter in the given unfolded lines (without line breaks) of one object.
	 */
	public List match(List lines);
}
