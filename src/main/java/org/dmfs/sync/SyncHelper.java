package org.dmfs.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.CalendarContract;

/**
 * Sync utilities.
 */
public final class SyncHelper
{

	/**
	 * Adds a periodic sync of the calendar provider's authority for the given account.
	 * 
	 * @param account
	 *            The account to sync.
	 * @param periodMillis
	 *            The sync period in milliseconds.
	 * @param extras
	 *            The extras of the sync request.
	 */
	public static void addPeriodicSync(Account account, long periodMillis, Bundle extras)
	{
		ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, extras, periodMillis / 1000);
	}
}
