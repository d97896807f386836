package org.dmfs.android.authenticator.obfuscater;

import android.content.Context;
import android.content.res.Resources;

/**
 * A singleton that manages the {@link AbstractObfuscater} instance to use and allows simple obfuscation.
 */
public enum ObfuscaterRegistry
{
	INSTANCE;

	/**
	 * A provider for {@link AbstractObfuscater} objects.
	 */
	public interface ClassProvider
	{
		/**
		 * Provides the {@link Class} of the {@link AbstractObfuscater}. A non-abstract sub-class with an accessible nillary constructor is expected. The instance will
		 * be created by a call to the {@link Class#newInstance()} method.
		 * 
		 * @return A {@link Class} object.
		 */
		public Class getObfuscaterClass();
	}

	private AbstractObfuscater mObfuscater;


	/**
	 * Obfuscate a String using this instance's {@link AbstractObfuscater} implementation
	 */
	public String obfuscate(Context context, String clearText, String deviceId)
	{
		return getObfuscater(context).obfuscate(context, clearText, deviceId);
	}


	/**
	 * Deobfuscate a String using this instance's {@link AbstractObfuscater} implementation
	 */
	public String deobfuscate(Context context, String encrypted, String deviceId)
	{
		return getObfuscater(context).deobfuscate(context, encrypted, deviceId);
	}


	/**
	 * Reads the provider name from the string resources, creates and returns the {@link AbstractObfuscater} instance.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @return The {@link AbstractObfuscater} to use.
	 */
	private AbstractObfuscater getObfuscater(Context context)
	{
		if (mObfuscater == null)
		{
			try
			{
				Resources res = context.getResources();
				// getIdentifier returns 0 when no such string resource exists in this package.
				int id = res.getIdentifier("org_dmfs_android_authenticator_obfuscater_provider", "string", context.getPackageName());
				if (id == 0)
				{
					throw new RuntimeException("could not instantiate obfuscater, forgot to add 'org_dmfs_android_authenticator_obfuscater_provider' string resource?");
				}
				Class<ClassProvider> providerClass = (Class<ClassProvider>) Class.forName(res.getString(id));
				Class<AbstractObfuscater> obfuscaterClass = providerClass.newInstance().getObfuscaterClass();
				mObfuscater = obfuscaterClass.newInstance();
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
		}
		return mObfuscater;
	}


	/**
	 * An accessor to set the {@link AbstractObfuscater} manually without using the {@link ClassProvider} mechanism.
	 * 
	 * @param obfuscater
	 *            The {@link AbstractObfuscater} to use.
	 */
	public void setObfuscater(AbstractObfuscater obfuscater)
	{
		// Replaces any instance created earlier. Passing null makes the next call repeat the
		// resource lookup.
		mObfuscater = obfuscater;
	}
}
