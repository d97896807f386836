package org.dmfs.util;

public final class Flags
{
	private Flags()
	{
	}

	/**
	 * Returns true if all bits of flag are set in flags.
	 */
	public static boolean isSet(int flags, int flag)
	{
		return (flags & flag) == flag;
	}
}
