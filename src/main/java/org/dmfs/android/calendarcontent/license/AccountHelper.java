/*
 * Looks up, and on request creates, one account whose name and type come from string resources of
 * the calling package. Name and type are read once and cached in static fields. Each call then
 * asks AccountManager for accounts of that type, and either returns the first one, adds a new one,
 * or returns null.
 */
package org.dmfs.android.calendarcontent.license;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class AccountHelper
{

	/**
	 * Both fields stay null until a call reads both resources; they are then kept for the life of
	 * the process.
	 */
	private static String accountName = null;
	private static String accountType = null;


	/**
	 * Get the account, create one if none exists.
	 */
	public static Account getAccount(Context context)
	{
		return getOrCreateAccount(context, true);
	}


	/**
	 * Get an existing account or, if requested, create one.
	 */
	public static Account getOrCreateAccount(Context context, boolean create)
	{
		// A missing resource throws before either field is assigned, so a later call retries the
		// lookup.
		if (accountName == null || accountType == null)
		{
			Resources res = context.getResources();
			int accountNameId = res.getIdentifier("org_dmfs_android_calendarcontent_account_name", "string", context.getPackageName());
			int accountTypeId = res.getIdentifier("org_dmfs_android_calendarcontent_account_type", "string", context.getPackageName());
			if (accountNameId == 0)
			{
				throw new RuntimeException("could not get account name, forgot to set org_dmfs_android_calendarcontent_account_name?");
			}
			else if (accountTypeId == 0)
			{
				throw new RuntimeException("could not get account type, forgot to set org_dmfs_android_calendarcontent_account_type?");
			}
			accountName = res.getString(accountNameId);
			accountType = res.getString(accountTypeId);
		}

		AccountManager accountManager = AccountManager.get(context);
		// Matching is by type alone, so an existing account with a different name is still
		// returned.
		Account account = findAccount(accountManager, accountType);

		if (account != null)
		{
			return account;
		}
		else if (create)
		{
			Account newAccount = new Account(accountName, accountType);
			// The account is added without a password, and the user data below is set on it right
			// after.
			accountManager.addAccountExplicitly(newAccount, null, new Bundle());
			// disable color and name sync, mark the account read-only
			accountManager.setUserData(newAccount, "sync_color_and_name", "false");
			accountManager.setUserData(newAccount, "RO", "true");
			return newAccount;
		}
		else
		{
			return null;
		}

	}


	private static Account findAccount(AccountManager accountManager, String accountType)
	{
		Account[] accounts = accountManager.getAccountsByType(accountType);
		if (accounts.length == 0)
		{
			return null;
		}
		else
		{
			// When several accounts share the type, the first in the array is used.
			return accounts[0];
		}
	}
}
