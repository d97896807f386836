package org.dmfs.android.calendarcontent.license;

/**
 * Holds the action name used for profiling intents.
 */
public class ProfilingConstants
{
	/**
	 * The action of the profiling intent
	 */
	public static String profilingAction = "org.dmfs.webcal.PROFILING";

}
