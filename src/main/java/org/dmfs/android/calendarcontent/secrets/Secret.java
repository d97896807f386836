package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.content.res.Resources;

import org.dmfs.android.authenticator.obfuscater.ObfuscaterRegistry;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;

/**
 * A secret, stored in the string resource of its name and passed through the {@link ObfuscaterRegistry}.
 */
public final class Secret
{
	private final String mName;
	private String mValue;


	Secret(String name)
	{
		mName = name;
	}


	/**
	 * Load the value of this secret. This is done synchronously.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param callback
	 *            A {@link SecretCallback}.
	 */
	public void load(Context context, SecretCallback callback)
	{
		Resources res = context.getResources();
		int id = res.getIdentifier(mName, "string", context.getPackageName());
		if (id == 0)
		{
			throw new RuntimeException("could not get secret, forgot to set " + mName + "?");
		}
		mValue = ObfuscaterRegistry.INSTANCE.deobfuscate(context, res.getString(id), AbstractServiceHelper.getDeviceIdentifier(context));
	}


	/**
	 * Returns the value of this secret, <code>null</code> if it hasn't been loaded.
	 */
	public String getValue()
	{
		return mValue;
	}
}
