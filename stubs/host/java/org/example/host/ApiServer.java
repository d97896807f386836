/*
 * STAND-IN, not part of the app: a small JDK HttpServer on 127.0.0.1 that plays the web servers the app talks to: the
 * webcal feed servers and the catalog, analytics, sales and push API. It serves the files of its data folder
 * (stubs/data) with an ETag per file, answers a matching If-None-Match with 304 and takes the Content-Type from the
 * file's ending; a path without ending is the .json file of that name (the catalog pages, pages/<item id>.json and
 * pages/start.json, where {base} stands for the server's own URL). GET /pages?top=N is the top list, built from the
 * items of the pages it holds. What is POSTed (analytics batches, sales, push tokens) it keeps, as it keeps every
 * request it answered, for a caller to read.
 */
package org.example.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer
{
	/**
	 * A request as the server answered it.
	 */
	public static final class Request
	{
		public final String method;
		public final String uri;
		public final String authorization;
		public final String body;
		public final int status;


		Request(HttpExchange exchange, String body, int status)
		{
			this.method = exchange.getRequestMethod();
			this.uri = exchange.getRequestURI().toString();
			this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
			this.body = body;
			this.status = status;
		}
	}

	/**
	 * The requests answered so far, oldest first.
	 */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	private final HttpServer server;
	private final File dataDir;


	/**
	 * Starts serving the given folder on a free port of 127.0.0.1.
	 */
	public ApiServer(File dataDir) throws IOException
	{
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}


	/**
	 * The http URL of the given path on this server, e.g. url("/feeds/holidays.ics").
	 */
	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}


	public void stop()
	{
		server.stop(0);
	}


	/**
	 * Answers a request, keeping it before the answer goes out.
	 */
	private void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if ("POST".equals(exchange.getRequestMethod()))
		{
			send(exchange, body, 200, "application/json; charset=utf-8", "{}".getBytes());
			return;
		}
		byte[] content;
		String type = "application/json; charset=utf-8";
		File file = new File(dataDir, path);
		if ("/pages".equals(path) && query != null && query.matches("(.*&)?top=\\d+(&.*)?"))
		{
			content = topList(Integer.parseInt(query.replaceAll("(.*&)?top=(\\d+).*", "$2")));
		}
		else if (file.isFile() || (file = new File(dataDir, path + ".json")).isFile())
		{
			content = Files.readAllBytes(file.toPath());
			type = contentType(file.getName());
			if (file.getName().endsWith(".json"))
			{
				content = withBase(content);
			}
		}
		else
		{
			send(exchange, body, 404, "text/plain", "not found".getBytes());
			return;
		}
		String etag = "\"" + digest(content) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
		{
			send(exchange, body, 304, null, new byte[0]);
			return;
		}
		send(exchange, body, 200, type, content);
	}


	private byte[] withBase(byte[] json) throws IOException
	{
		return new String(json, "UTF-8").replace("{base}", url("")).getBytes("UTF-8");
	}


	/**
	 * A page in the shape of the catalog pages with one section: the first count items of all sections of the held
	 * pages, each item once.
	 */
	private byte[] topList(int count) throws IOException
	{
		try
		{
			JSONArray items = new JSONArray();
			Set<Integer> seen = new HashSet<Integer>();
			File[] pages = new File(dataDir, "pages").listFiles();
			Arrays.sort(pages);
			for (File page : pages)
			{
				JSONArray sections = new JSONObject(new String(withBase(Files.readAllBytes(page.toPath())), "UTF-8")).optJSONArray("page_sections");
				for (int i = 0; sections != null && i < sections.length(); ++i)
				{
					JSONArray sectionItems = sections.getJSONObject(i).getJSONArray("items");
					for (int j = 0; j < sectionItems.length() && items.length() < count; ++j)
					{
						if (seen.add(sectionItems.getJSONObject(j).getJSONObject("item").getInt("item_id")))
						{
							items.put(sectionItems.getJSONObject(j));
						}
					}
				}
			}
			JSONObject section = new JSONObject().put("name", "Top").put("items", items);
			return new JSONObject().put("name", "Top").put("page_sections", new JSONArray().put(section)).toString().getBytes("UTF-8");
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}


	private void send(HttpExchange exchange, String requestBody, int status, String contentType, byte[] content) throws IOException
	{
		requests.add(new Request(exchange, requestBody, status));
		if (contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean empty = content.length == 0 || "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, empty ? -1 : content.length);
		if (!empty)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(content);
		}
		exchange.close();
	}


	private static String contentType(String name)
	{
		if (name.endsWith(".ics"))
		{
			return "text/calendar; charset=utf-8";
		}
		if (name.endsWith(".json"))
		{
			return "application/json; charset=utf-8";
		}
		if (name.endsWith(".png"))
		{
			return "image/png";
		}
		return name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
	}


	private static String digest(byte[] content)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(content))
			{
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
