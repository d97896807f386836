package org.dmfs.android.authenticator.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * A proxy activity that verifies an account of a given type exists and forwards to another activity.
 */
public class AccountCheckProxyActivity extends Activity
{
	private final static String TAG = "AccountCheckProxyActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			/*
			 * Try to get an account of the given account type
			 */
			Bundle data = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
			// The account type comes from this activity's own manifest meta-data. If the activity
			// has no meta-data, data is null and the NullPointerException ends up in the catch
			// below.
			String accountType = data.getString("org.dmfs.android.authenticator.ACCOUNT_TYPE");

			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager.getAccountsByType(accountType);

			if (accounts.length > 0)
			{
				/*
				 * We've got at least one account. Forward to the actual action now.
				 */
				String action = data.getString("org.dmfs.android.authenticator.PROXIED_ACTION");
				String className = data.getString("org.dmfs.android.authenticator.PROXIED_CLASSNAME");

				if (action == null && className == null)
				{
					Log.e(TAG, "both, action & class name, are null, make sure at least one of both is set");
					Toast.makeText(this, "no action specified", Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				Intent intent = new Intent();
				if (action != null)
				{
					intent.setAction(action);
					// Limits an implicit action to this app's own activities, so another app's
					// activity with the same action cannot receive it.
					intent.setPackage(getPackageName());
				}
				if (className != null)
				{
					intent.setClassName(this, className);
				}

				// pick data & extras from our intent
				Intent proxyIntent = getIntent();
				intent.setData(proxyIntent.getData());
				// All extras of the incoming intent are copied, so the target gets the same
				// arguments the proxy received.
				intent.putExtras(proxyIntent);

				startActivity(intent);
			}
			else
			{
				// With no account of the type, the add-account flow starts instead and the proxied
				// target is not started.
				accountManager.addAccount(accountType, null, null, null, this, null, null);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "could not perform action", e);
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		// Reached after forwarding, after starting account creation and after errors, so the proxy
		// does not stay on screen in those cases.
		finish();
	}

}
