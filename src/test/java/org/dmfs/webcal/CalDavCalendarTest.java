package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.LineWriter;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.example.host.ApiServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalDavCalendarTest
{
	private static final String FEED = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:a\r\nDTSTAMP:20270101T000000Z\r\nSUMMARY:One\r\nEND:VEVENT\r\n"
		+ "BEGIN:VEVENT\r\nUID:b\r\nDTSTAMP:20270101T000000Z\r\nSUMMARY:Two\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nUID:a\r\nRECURRENCE-ID:20270102T000000Z\r\n"
		+ "SUMMARY:One moved\r\nEND:VEVENT\r\nBEGIN:VTODO\r\nUID:t\r\nSUMMARY:Task\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();


	@Before
	public void registerCalendar()
	{
		ComponentRegistry.register("VCALENDAR", VCalendar.class);
	}


	@Test
	public void checkModifiedFallsBackToGetWhenHeadIsRefused() throws Exception
	{
		// This server answers HEAD with 405, so checkModified has to fall back to a GET.
		HttpServer server = server(new ArrayList<String>());
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x/my_feed.ics";
			CalDavCalendar calendar = new CalDavCalendar(context, url);
			assertTrue(calendar.checkModified());
			// the name comes from the file name, the feed read by the GET is the cached copy now
			assertEquals("my feed", calendar.loadResource().getDisplayName());
			assertTrue(read(new CalDavCalendar(context, url).fetchStream(true)).startsWith("BEGIN:VCALENDAR"));
		}
		finally
		{
			server.stop(0);
		}
	}


	@Test
	public void syncIndexesTheFeedAndReadsOneEntry() throws Exception
	{
		File feed = folder.newFile("feed.ics");
		Files.write(feed.toPath(), FEED.getBytes(StandardCharsets.UTF_8));
		ApiServer server = new ApiServer(folder.getRoot());
		try
		{
			String url = server.url("/feed.ics");
			// a download read only in part leaves the cache without an etag, so the next one is not answered with 304
			InputStream part = new CalDavCalendar(context, url).getStream();
			part.read(new byte[10]);
			part.close();
			// The full feed comes back, which shows that the incomplete download left nothing that
			// could earn a 304.
			assertEquals(FEED, read(new CalDavCalendar(context, url, true).getStream()));

			CalDavCalendar calendar = new CalDavCalendar(context, url);
			calendar.sync(null, false, true);
			// Entries are keyed as feed URL plus # plus UID, so the override of a does not add a
			// third entry.
			assertEquals(set(url + "#a", url + "#b"), set(calendar.iterateEvents()));
			assertEquals(set(url + "#a", url + "#b"), set(calendar.iterateObjectUrls()));

			// Reading a returns both of its VEVENTs and nothing from b.
			VCalendar entry = calendar.readCalendar(url + "#a");
			String text = write(entry);
			assertTrue(text.contains("SUMMARY:One\r\n") && text.contains("SUMMARY:One moved\r\n") && !text.contains("Two"));
			// Used below as a hash that changes only with the event's content, not with its
			// DTSTAMP.
			String hash = entry.getVolatileProperty();

			// a changed DTSTAMP keeps the volatile property, a changed SUMMARY does not
			assertEquals(hash, reload(feed, url, FEED.replace("DTSTAMP:20270101", "DTSTAMP:20270301")).readCalendar(url + "#a").getVolatileProperty());
			assertNotEquals(hash, reload(feed, url, FEED.replace("SUMMARY:One moved", "SUMMARY:One moved again")).readCalendar(url + "#a")
				.getVolatileProperty());

			// an unchanged feed is answered with 304, the cached copy is indexed again
			calendar = new CalDavCalendar(context, url, true);
			calendar.sync(null, true, false);
			assertEquals(304, server.requests.get(server.requests.size() - 1).status);
			assertEquals(set(url + "#t"), set(calendar.iterateTodos()));
		}
		finally
		{
			server.stop();
		}
	}


	@Test
	public void putCreatesAndUpdatesRetryingAPreconditionFailure() throws Exception
	{
		// Records the If-None-Match or If-Match header of each PUT in order, so the create and
		// retry sequence can be checked.
		List<String> ifMatch = new ArrayList<String>();
		HttpServer server = server(ifMatch);
		try
		{
			CalDavCalendar calendar = new CalDavCalendar(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/cal/");
			VCalendar entry = new VCalendar(0);
			// the weak etag of the creation is handed back strong
			assertEquals("\"1\"", calendar.create("new.ics", entry));
			// The server answers the create of taken.ics with 412, and create reports it as null.
			assertNull(calendar.create("taken.ics", entry));
			// the quoted etag fails with 412, the retry sends it without quotes
			assertEquals("\"2\"", calendar.update("new.ics", "\"1\"", entry));
			// The two creates send "*". The update first sends the quoted "1", which gets 412,
			// then the unquoted 1, which gets 204.
			assertEquals("[*, *, \"1\", 1]", ifMatch.toString());
			assertFalse(calendar.usedDummyEtag());
		}
		finally
		{
			server.stop(0);
		}
	}


	/**
	 * A server that refuses HEAD, serves FEED and takes PUTs the way a server that compares unquoted etags does.
	 */
	private static HttpServer server(final List<String> conditions) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
			String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			// 405 is the answer to any method other than GET and PUT, HEAD included.
			int status = 405;
			if ("GET".equals(method))
			{
				status = 200;
			}
			else if ("PUT".equals(method))
			{
				exchange.getRequestBody().readAllBytes();
				conditions.add(ifNoneMatch != null ? ifNoneMatch : ifMatch);
				boolean taken = exchange.getRequestURI().getPath().endsWith("taken.ics");
				// A create with If-None-Match gets 201 unless the path ends in taken.ics. An
				// update succeeds only when If-Match is the bare 1, so a quoted etag fails with
				// 412.
				status = ifNoneMatch != null ? (taken ? 412 : 201) : ("1".equals(ifMatch) ? 204 : 412);
				// Creation returns the weak W/"1", and an update returns "2".
				exchange.getResponseHeaders().set("ETag", ifNoneMatch != null ? "W/\"1\"" : "\"2\"");
			}
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			if (status == 200)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}


	/**
	 * Rewrites the served file and syncs a new calendar, so the cache and index hold the new
	 * content.
	 */
	private CalDavCalendar reload(File feed, String url, String content) throws Exception
	{
		Files.write(feed.toPath(), content.getBytes(StandardCharsets.UTF_8));
		CalDavCalendar calendar = new CalDavCalendar(context, url, true);
		calendar.sync(null, false, false);
		return calendar;
	}


	private static Set<String> set(Object... items)
	{
		Set<String> result = new HashSet<String>();
		for (Object item : items)
		{
			// Each item is cast to String, which fails for anything else.
			result.add((String) item);
		}
		return result;
	}


	private static Set<String> set(Iterator iterator)
	{
		Set<String> result = new HashSet<String>();
		while (iterator.hasNext())
		{
			result.add((String) iterator.next());
		}
		return result;
	}


	private static String write(VCalendar calendar) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		calendar.write(new LineWriter(out));
		return out.toString("UTF-8");
	}


	private static String read(InputStream in) throws Exception
	{
		try
		{
			// Reads the stream to its end as UTF-8 and closes it, even if the read throws.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}
}
