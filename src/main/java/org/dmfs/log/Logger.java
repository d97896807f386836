package org.dmfs.log;

import android.util.Log;

/**
 * Writes log messages through {@link Log}, dropping those below the level set by {@link #setLevel(int)}.
 */
public final class Logger
{
	/**
	 * The lowest {@link Log} priority that is written.
	 */
	private static int level = Log.VERBOSE;


	/**
	 * Sets the lowest priority that is written, one of the {@link Log} priorities such as {@link Log#DEBUG}.
	 */
	public static void setLevel(int priority)
	{
		level = priority;
	}


	public static void debug(String tag, String msg)
	{
		if (level <= Log.DEBUG)
		{
			Log.d(tag, msg);
		}
	}


	public static void debug(String tag, String msg, Throwable t)
	{
		if (level <= Log.DEBUG)
		{
			Log.d(tag, msg, t);
		}
	}


	public static void info(String tag, String msg)
	{
		if (level <= Log.INFO)
		{
			Log.i(tag, msg);
		}
	}


	public static void warn(String tag, String msg)
	{
		if (level <= Log.WARN)
		{
			Log.w(tag, msg);
		}
	}


	public static void error(String tag, String msg)
	{
		if (level <= Log.ERROR)
		{
			Log.e(tag, msg);
		}
	}


	public static void error(String tag, String msg, Throwable t)
	{
		if (level <= Log.ERROR)
		{
			Log.e(tag, msg, t);
		}
	}
}
