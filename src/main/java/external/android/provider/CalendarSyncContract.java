package external.android.provider;

import android.provider.CalendarContract;

/**
 * Constants for syncing with the Android calendar provider.
 */
public final class CalendarSyncContract
{
	/**
	 * The authority of the Android calendar provider.
	 */
	public static final String AUTHORITY = CalendarContract.AUTHORITY;
}
