/*
 * Stand-in for Google Cloud Messaging. It registers with no push service: each registration returns a new random id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Hands out registration ids.
 */
public class GoogleCloudMessaging
{

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}


	/**
	 * Returns a new registration id.
	 */
	public String register(String... senderIds) throws IOException
	{
		return UUID.randomUUID().toString();
	}
}
