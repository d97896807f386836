/*
 * Registers the device for GCM push and reports the registration id to a backend over HTTP.
 * registerPush does nothing when the stored registration was made for the current app version
 * code; otherwise a background thread gets a new id from GCM, stores it with that version code in
 * shared preferences, then posts it. registerPushId posts a caller-supplied token on its own
 * thread. Each post carries the id Base64 encoded with the uid and default language, plus a token
 * loaded through SecretProvider.
 */
package com.teldavo.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

import org.dmfs.android.calendarcontent.license.HttpPoster;
import org.dmfs.android.calendarcontent.license.ObfuscaterInitializer;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretCallback;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.servicehelper.teldavo_v1.ServiceHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper
{
	/**
	 * Register a device for GCM push.
	 */
	public static void registerPush(final Context context)
	{
		SharedPreferences preferences = getPreferences(context);

		// A missing entry reads as -1, which differs from any non-negative version code, so a
		// device with nothing stored always registers.
		if (preferences.getInt("gcm_registration_id_app_version", -1) == getAppVersionCode(context))
		{
			// registration id is for the current version, we don't need to do anything
			return;
		}

		// registration id is for a different versionnumber, we got to register again:

		// register asynchronously
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				ObfuscaterInitializer.init();
				// A null id means GCM registration failed with an IOException, and then nothing is
				// posted.
				String registrationId = registerWithGcm(context, PushHelper.getSenderId());

				if (registrationId != null)
				{
					registerTokenWithServer(context, registrationId);
				}
			}
		}).start();
	}

	public static String getSenderId()
	{
		return "YOUR_GCM_SENDER_ID";
	}


	/**
	 * Manually register a push token on your backend server.
	 * 
	 * @param token
	 *            The token to register.
	 */
	public static void registerPushId(final Context context, final String token)
	{
		// register asynchronously
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				registerTokenWithServer(context, token);
			}
		}).start();

	}

	private static void registerTokenWithServer(Context context, String registrationId)
	{
		ObfuscaterInitializer.init();

		if (registrationId != null)
		{
			SecretCallback callback = new SecretCallback();
			// The api_token secret is loaded before the request; its value is later placed inside
			// the Token token= string passed to the post.
			Secret token = SecretProvider.INSTANCE.getSecret(context, "api_token", callback);
			token.load(context, callback);

			JSONObject data = new JSONObject();
			try
			{
				// The id's bytes use the platform default charset and are Base64 encoded without
				// line breaks.
				data.put("token", Base64.encodeToString(registrationId.getBytes(), Base64.NO_WRAP));
				data.put("uid", new ServiceHelper(context, null).getUid());
				data.put("language", Locale.getDefault().getLanguage());
			}
			catch (JSONException e)
			{
				// If any field fails to serialize, nothing is posted.
				return;
			}

			HttpPoster.post("https://notifications.push-service.example/register-push-token", data.toString(),
				"Token token=\"" + token.getValue() + "\"", new HttpPoster.Header("content-type", "application/json"));
		}
	}

	private static String registerWithGcm(Context context, String senderId)
	{
		try
		{
			// This call blocks on the network; registerPush runs it on its own thread.
			String registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);

			if (registrationId != null)
			{

				SharedPreferences preferences = getPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putString("gcm_registration_id", registrationId);
				// Storing the version code with the id is what lets registerPush skip registration
				// until the app version changes.
				editor.putInt("gcm_registration_id_app_version", getAppVersionCode(context));

				// commit writes synchronously and returns only after the values are saved.
				editor.commit();
			}

			return registrationId;
		}
		catch (IOException e)
		{
			// An IOException is reported as null, which registerPush treats as no id and skips the
			// post.
			return null;
		}
	}

	private static SharedPreferences getPreferences(Context context)
	{
		// The file name matches the app's default shared preferences file, so these keys live
		// alongside the app's own settings.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	private static int getAppVersionCode(Context context)
	{
		try
		{
			PackageManager pkgManager = context.getPackageManager();
			PackageInfo pkginfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
			return pkginfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Returning 0 when the package is not found still differs from the -1 default, so
			// registration is attempted.
			return 0;
		}
	}
}
