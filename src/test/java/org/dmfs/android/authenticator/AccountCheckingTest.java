/*
 * Checks the proxy activity that lets entries through only when an account of TYPE exists, and the
 * broadcast handling that enables or disables manifest components as accounts change. start builds
 * AccountCheckProxyActivity but puts the given component name on its intent, so the same class is
 * tested under different manifest entries. Robolectric records the activities it starts, its
 * toasts and component states.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.dmfs.android.authenticator.activities.AccountCheckProxyActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountCheckingTest
{
	private static final String TYPE = "org.example.calendarcontent.account";

	private final Context context = RuntimeEnvironment.getApplication();


	@Test
	public void proxyForwardsDataAndExtrasWhenAnAccountExists()
	{
		AccountManager.get(context).addAccountExplicitly(new Account("a", TYPE), null, null);
		// A data URI and an extra that the proxy has to pass on.
		Intent launch = new Intent().setData(Uri.parse("content://calendars/1")).putExtra("x", 7);
		Activity proxy = start(AccountCheckProxyActivity.class.getName(), launch);

		// The proxy forwards as ACTION_VIEW limited to its own package, keeps the data and extras,
		// then finishes.
		Intent forwarded = shadowOf(proxy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
		assertEquals(context.getPackageName(), forwarded.getPackage());
		assertEquals(launch.getData(), forwarded.getData());
		assertEquals(7, forwarded.getIntExtra("x", 0));
		assertTrue(proxy.isFinishing());
	}


	@Test
	public void proxyStartsNothingButAddingAnAccountWithoutOne()
	{
		// With no account the proxy starts no activity through startActivity, shows no toast and
		// finishes.
		Activity proxy = start(AccountCheckProxyActivity.class.getName(), new Intent());
		assertNull(shadowOf(proxy).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
		assertTrue(proxy.isFinishing());
	}


	@Test
	public void proxyWithoutTargetSaysSoAndFinishes()
	{
		AccountManager.get(context).addAccountExplicitly(new Account("a", TYPE), null, null);
		// Launched as the Setup component with an account but an empty intent, it has nothing to
		// forward, so it toasts "no action specified".
		Activity proxy = start("org.example.calendarcontent.Setup", new Intent());
		assertNull(shadowOf(proxy).getNextStartedActivity());
		assertEquals("no action specified", ShadowToast.getTextOfLatestToast());
		assertTrue(proxy.isFinishing());
	}


	@Test
	public void checkerEnablesTheActivitiesThatMatchTheAccounts()
	{
		// Broadcasts and then runs the main looper, so the receiver has handled the change before
		// the states are read.
		context.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		// With no account Subscriptions is disabled and Setup enabled; after an account is added
		// the two are swapped.
		assertEquals("disabled/enabled", states());

		AccountManager.get(context).addAccountExplicitly(new Account("a", TYPE), null, null);
		context.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals("enabled/disabled", states());
	}


	private Activity start(String component, Intent intent)
	{
		intent.setComponent(new ComponentName(context, component));
		// create() runs only onCreate, which is enough for the proxy to decide, start an activity
		// and finish.
		return Robolectric.buildActivity(AccountCheckProxyActivity.class, intent).create().get();
	}


	/**
	 * The states of the entries that need an account and that need none.
	 */
	private String states()
	{
		return state("org.example.calendarcontent.Subscriptions") + "/" + state("org.example.calendarcontent.Setup");
	}


	private String state(String component)
	{
		int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, component));
		// Any other setting, such as one never changed, yields "default".
		return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? "enabled" : state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled"
			: "default";
	}
}
