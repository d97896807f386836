/*
 * Checks push registration: it stores a registration id together with the app's version code in
 * the default shared preferences, and posts the id, Base64-encoded, to the push-token endpoint of
 * an ApiServer. It repeats this only after the version code changes. Before each test HttpsRouting
 * points the app's requests at a server serving stubs/data, and the server is stopped after the
 * test.
 */
package com.teldavo.android.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.example.host.ApiServer;
import org.example.host.HttpsRouting;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer server;


	@Before
	public void routeToServer() throws Exception
	{
		server = new ApiServer(new File("stubs/data"));
		HttpsRouting.routeTo(server.url(""));
	}


	@After
	public void stopServer()
	{
		server.stop();
	}


	@Test
	public void registerPushStoresTheIdOncePerVersionAndRegistersItsToken() throws Exception
	{
		// The token post is not awaited by registerPush, so the test polls the server for it.
		PushHelper.registerPush(context);
		List<JSONObject> tokens = awaitTokens(1);
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
		String id = preferences.getString("gcm_registration_id", null);
		assertEquals(1, preferences.getInt("gcm_registration_id_app_version", -1));
		assertEquals(Base64.encodeToString(id.getBytes(), Base64.NO_WRAP), tokens.get(0).getString("token"));
		assertEquals(preferences.getString("UID", null) + "/en", tokens.get(0).getString("uid") + "/" + tokens.get(0).getString("language"));
		// The request carries an empty token in its Authorization header.
		assertEquals("Token token=\"\"", server.requests.get(0).authorization);

		// A second call at the same version posts nothing more; the short sleep gives a stray post
		// time to arrive before the count is checked, and the stored id is kept.
		PushHelper.registerPush(context);
		Thread.sleep(300);
		assertEquals(1, awaitTokens(1).size());
		assertEquals(id, preferences.getString("gcm_registration_id", null));

		// an update registers again
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
		// Raising versionCode through Robolectric's package shadow makes the stored version stale,
		// so this call stores a new id with version 2 and posts it as a second token.
		PushHelper.registerPush(context);
		String token = awaitTokens(2).get(1).getString("token");
		assertEquals(Base64.encodeToString(preferences.getString("gcm_registration_id", null).getBytes(), Base64.NO_WRAP), token);
		assertEquals(2, preferences.getInt("gcm_registration_id_app_version", -1));
		assertNotEquals(id, preferences.getString("gcm_registration_id", null));
	}


	/**
	 * Waits up to 10 s for count tokens posted to the push server, returns those posted.
	 */
	private List<JSONObject> awaitTokens(int count) throws Exception
	{
		List<JSONObject> tokens = new ArrayList<JSONObject>();
		// Rebuilds the list from scratch each round by scanning a copy of the request list, which
		// the server may grow meanwhile. It can return more than count posts, and after 10 s it
		// returns whatever it found without failing.
		for (long end = System.currentTimeMillis() + 10000; tokens.size() < count && System.currentTimeMillis() < end; Thread.sleep(20))
		{
			tokens.clear();
			for (ApiServer.Request request : new ArrayList<ApiServer.Request>(server.requests))
			{
				if ("POST".equals(request.method) && "/register-push-token".equals(request.uri))
				{
					tokens.add(new JSONObject(request.body));
				}
			}
		}
		return tokens;
	}
}
