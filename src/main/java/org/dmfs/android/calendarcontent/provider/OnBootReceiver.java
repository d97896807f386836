/*
 * Reacts to a broadcast by checking AccountHelper.getOrCreateAccount. When that call returns null,
 * it queries subscribed calendars through the provider and catches any exception the query throws.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.calendarcontent.license.AccountHelper;

public class OnBootReceiver extends BroadcastReceiver

{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (AccountHelper.getOrCreateAccount(context, false) == null)
		{
			try
			{
				CalendarContentContract.SubscribedCalendars.getCalendarsForContentItemId(context, 0);
			}
			catch (Exception e)
			{
			}
		}
	}
}
