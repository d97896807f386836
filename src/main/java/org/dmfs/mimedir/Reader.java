package org.dmfs.mimedir;

import java.io.IOException;

/**
 * A source of content lines.
 */
public interface Reader
{
	/**
	 * Returns the next unfolded content line without its line ending, or null at the end of input.
	 */
	String readLine() throws IOException;
}
