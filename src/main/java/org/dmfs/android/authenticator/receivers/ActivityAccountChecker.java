package org.dmfs.android.authenticator.receivers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A receiver that enables or disables activities depending on whether an account of the type given in their meta data exists.
 */
public class ActivityAccountChecker extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Only account changes and boot cause a recheck. Any other action delivered here is
		// ignored.
		if (!("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action) || "android.intent.action.BOOT_COMPLETED".equals(action)))
		{
			/*
			 * filter unwanted calls
			 */
			return;
		}

		final PackageManager packageManager = context.getPackageManager();

		// collect the types of all accounts known to the account manager
		final AccountManager accountManager = AccountManager.get(context);

		// Each account type is stored once, however many accounts share it.
		Set<String> knownAccountTypes = new HashSet<String>(20);
		for (Account account : accountManager.getAccounts())
		{
			if (!knownAccountTypes.contains(account.type))
			{
				knownAccountTypes.add(account.type);
			}
		}

		/*
		 * Check all the activities and disable them if they need an account but not have one - or vice versa.
		 */
		try
		{
			// GET_DISABLED_COMPONENTS keeps activities disabled on an earlier run in the list, so
			// they can be enabled again.
			for (ActivityInfo activityInfo : packageManager.getPackageInfo(context.getPackageName(),
				PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA).activities)
			{
				// Activities that lack either meta-data key are left as they are.
				if (activityInfo.metaData == null || !activityInfo.metaData.containsKey("org.dmfs.android.authenticator.ACCOUNT_TYPE")
					|| !activityInfo.metaData.containsKey("org.dmfs.android.authenticator.REQUIRES_ACCOUNT"))
				{
					continue;
				}

				// An activity is enabled when account presence matches the requirement.
				// REQUIRES_ACCOUNT true enables it only while an account of that type exists.
				// False enables it only while none exists.
				boolean enable = knownAccountTypes.contains(activityInfo.metaData.get("org.dmfs.android.authenticator.ACCOUNT_TYPE")) == activityInfo.metaData
					.getBoolean("org.dmfs.android.authenticator.REQUIRES_ACCOUNT");

				// DONT_KILL_APP keeps the app's process alive while the component state changes.
				packageManager.setComponentEnabledSetting(new ComponentName(activityInfo.packageName, activityInfo.name),
					enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			/*
			 * our own package is not expected to be missing
			 */
			return;
		}
	}

}
