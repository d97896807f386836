package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

/**
 * Provides the {@link Secret}s of the app.
 */
public enum SecretProvider
{
	INSTANCE;

	/**
	 * Returns the secret of the given name. Call {@link Secret#load(Context, SecretCallback)} before reading its value.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param name
	 *            The name of the string resource that holds the secret.
	 * @param callback
	 *            A {@link SecretCallback}.
	 * @return The {@link Secret}.
	 */
	public Secret getSecret(Context context, String name, SecretCallback callback)
	{
		return new Secret(name);
	}
}
