package org.dmfs.indexer.filter.hash;

/**
 * Selects lines, see {@link HashFilter}.
 */
public interface LineSelector
{
	public boolean matches(String line);
}
