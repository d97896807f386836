/*
 * Checks AppStart.boot against an ApiServer serving stubs/data. With no account it has to create
 * one read-only account named "Calendar Content" that syncs calendars automatically every 30
 * minutes, and the provider must answer an empty payment status. With an account already present
 * it must leave the provider unstarted. Each test starts its own server and stops it afterwards.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.io.File;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.PaymentStatus;
import org.example.host.ApiServer;
import org.example.host.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarContentStartTest
{
	private static final String TYPE = "org.example.calendarcontent.account";

	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer server;


	@Before
	public void startServer() throws Exception
	{
		server = new ApiServer(new File("stubs/data"));
	}


	@After
	public void stopServer()
	{
		server.stop();
	}


	@Test
	public void bootCreatesTheAccountAndItsSync() throws Exception
	{
		AppStart.boot(context, server);

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(TYPE);
		assertEquals(1, accounts.length);
		assertEquals("Calendar Content", accounts[0].name);
		// Account user data holds strings, so the flags compare as "true" and "false".
		assertEquals("true", accountManager.getUserData(accounts[0], "RO"));
		assertEquals("false", accountManager.getUserData(accounts[0], "sync_color_and_name"));

		assertTrue(ContentResolver.getSyncAutomatically(accounts[0], CalendarContract.AUTHORITY));
		assertEquals(1, ContentResolver.getIsSyncable(accounts[0], CalendarContract.AUTHORITY));
		// Periodic sync periods are in seconds, so 30 * 60 is half an hour; only the first
		// periodic sync is read.
		assertEquals(30 * 60, ContentResolver.getPeriodicSyncs(accounts[0], CalendarContract.AUTHORITY).get(0).period);

		// the provider that the manifest declares answers: nothing bought, no trial
		Cursor status = context.getContentResolver().query(PaymentStatus.getContentUri(context), null, null, null, null);
		// An empty cursor means nothing was bought and no trial is running.
		assertEquals(0, status.getCount());
		status.close();
	}


	@Test
	public void bootWithAnAccountLeavesTheAppAlone()
	{
		// An account of the same name and type as the one boot would create.
		Account account = new Account("Calendar Content", TYPE);
		AccountManager.get(context).addAccountExplicitly(account, null, null);
		AppStart.boot(context, server);
		// the provider was not started, it would have opened its database
		assertFalse(context.getDatabasePath("org.dmfs.calendarcontent.db").exists());
	}
}
