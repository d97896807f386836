package org.dmfs.android.calendarcontent.license;

import org.dmfs.android.authenticator.obfuscater.ObfuscaterRegistry;
import org.dmfs.android.calendarcontent.secrets.Obfuscater;

/**
 * A utility class to initialize the obfuscater registry to the desired obfuscater implementation.
 */
public final class ObfuscaterInitializer
{

	private static boolean initialized = false;


	/**
	 * Initialize the obfuscator registry once.
	 */
	public static synchronized void init()
	{
		// Later calls do nothing, so the registry keeps the instance set by the first call made
		// here.
		if (initialized)
		{
			return;
		}
		ObfuscaterRegistry.INSTANCE.setObfuscater(new Obfuscater());
		initialized = true;
	}
}
