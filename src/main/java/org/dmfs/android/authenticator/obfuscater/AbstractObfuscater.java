package org.dmfs.android.authenticator.obfuscater;

import android.content.Context;

/**
 * Base class of the obfuscaters that {@link ObfuscaterRegistry} uses.
 */
public abstract class AbstractObfuscater
{

	/**
	 * Obfuscate the given text.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param text
	 *            The text to obfuscate.
	 * @param deviceId
	 *            The identifier of the device.
	 * @return The obfuscated text.
	 */
	public abstract String obfuscate(Context context, String text, String deviceId);


	/**
	 * Deobfuscate the given text.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param text
	 *            The obfuscated text.
	 * @param deviceId
	 *            The identifier of the device.
	 * @return The clear text.
	 */
	public abstract String deobfuscate(Context context, String text, String deviceId);
}
