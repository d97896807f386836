/*
 * Stand-in: this obfuscater hides nothing and decodes nothing. Both directions return the text as it is, so the resources it is used on hold no secret.
 */
package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

import org.dmfs.android.authenticator.obfuscater.AbstractObfuscater;

/**
 * An {@link AbstractObfuscater} that passes the text through unchanged.
 */
public final class Obfuscater extends AbstractObfuscater
{

	@Override
	public String obfuscate(Context context, String text, String deviceId)
	{
		return text;
	}


	@Override
	public String deobfuscate(Context context, String text, String deviceId)
	{
		return text;
	}
}
