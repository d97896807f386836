package org.dmfs.mimedir;

/**
 * Maps a bare parameter value (vCard 2.1 style, e.g. the HOME of "TEL;HOME:") to the name of the
 * parameter it belongs to, e.g. "TYPE".
 */
public interface ParameterResolver
{
	/**
	 * Returns the parameter name for the bare value, or null if the value is not known.
	 */
	String resolve(String value);
}
